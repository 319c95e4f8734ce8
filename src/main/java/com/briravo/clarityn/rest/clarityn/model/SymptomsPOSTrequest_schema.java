/*
 * Request body for posting symptoms: region, sender and timestamp as strings, a Double version,
 * one Symptoms level and an AppName. Two nested enums map wire strings to constants both ways.
 * @SerializedName drives Gson serialization, while fromValue and toString give the same strings
 * for manual conversion. equals and hashCode compare all six fields.
 */
package com.briravo.clarityn.rest.clarityn.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class SymptomsPOSTrequest_schema {

    @Expose
    private String region;
    /**
     * Boxed Double, so an absent version is null rather than 0.0.
     */
    @Expose
    private Double version;
    @Expose
    private String sender;
    /**
     * Holds a single Symptoms constant, not a collection.
     */
    @Expose
    private SymptomsPOSTrequest_schema.Symptoms symptoms;
    /**
     * Kept as a raw String; no date format is checked here.
     */
    @Expose
    private String timestamp;
    @Expose
    private AppName appName;

    /**
     * 
     * @return
     *     The region
     */
    public String getRegion() {
        return region;
    }

    /**
     * 
     * @param region
     *     The region
     */
    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * 
     * @return
     *     The version
     */
    public Double getVersion() {
        return version;
    }

    /**
     * 
     * @param version
     *     The version
     */
    public void setVersion(Double version) {
        this.version = version;
    }

    /**
     * 
     * @return
     *     The sender
     */
    public String getSender() {
        return sender;
    }

    /**
     * 
     * @param sender
     *     The sender
     */
    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * 
     * @return
     *     The symptoms
     */
    public SymptomsPOSTrequest_schema.Symptoms getSymptoms() {
        return symptoms;
    }

    /**
     * 
     * @param symptoms
     *     The symptoms
     */
    public void setSymptoms(SymptomsPOSTrequest_schema.Symptoms symptoms) {
        this.symptoms = symptoms;
    }

    /**
     * 
     * @return
     *     The timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * 
     * @param timestamp
     *     The timestamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 
     * @return
     *     The appName
     */
    public AppName getAppName() {
        return appName;
    }

    /**
     *
     * @param appName
     *     The appName
     */
    public void setAppName(AppName appName) {
        this.appName = appName;
    }

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // All six fields are appended in the same alphabetical order as in equals; a new field
        // must be added to both lists to keep equal objects hashing alike.
        return new HashCodeBuilder().append(appName).append(region).append(sender).append(symptoms).append(timestamp).append(version).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SymptomsPOSTrequest_schema)) return false;
        SymptomsPOSTrequest_schema rhs = (SymptomsPOSTrequest_schema) other;
        return new EqualsBuilder().append(appName, rhs.appName).append(region, rhs.region).append(sender, rhs.sender).append(symptoms, rhs.symptoms).append(timestamp, rhs.timestamp).append(version, rhs.version).isEquals();
    }

    public enum AppName {

        @SerializedName("pollen-iphone")
        POLLEN_IPHONE("pollen-iphone"),
        @SerializedName("pollen-android")
        POLLEN_ANDROID("pollen-android");
        private final String value;
        /**
         * The static block fills this map only after all constants are constructed, because enum
         * constants initialize first, so the constructor cannot use the map.
         */
        private static Map<String, AppName> constants = new HashMap<String, AppName>();

        static {
            for (AppName c: values()) {
                constants.put(c.value, c);
            }
        }

        private AppName(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * The lookup is exact and case-sensitive: "pollen-iphone" returns POLLEN_IPHONE, while
         * "Pollen-iPhone" or null throws IllegalArgumentException with the input as its message.
         */
        public static AppName fromValue(String value) {
            AppName constant = constants.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

    /**
     * Five levels carried as the strings "1" to "5", so the JSON holds "3" rather than the number
     * 3. The names start with an underscore because a Java identifier cannot begin with a digit.
     */
    public enum Symptoms {

        @SerializedName("1")
        _1("1"),
        @SerializedName("2")
        _2("2"),
        @SerializedName("3")
        _3("3"),
        @SerializedName("4")
        _4("4"),
        @SerializedName("5")
        _5("5");
        private final String value;
        private static Map<String, Symptoms> constants = new HashMap<String, Symptoms>();

        static {
            for (Symptoms c: values()) {
                constants.put(c.value, c);
            }
        }

        private Symptoms(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Works like AppName.fromValue: "3" returns _3, while "0", "6" or null throws
         * IllegalArgumentException.
         */
        public static Symptoms fromValue(String value) {
            Symptoms constant = constants.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

}
