package com.briravo.clarityn.rest.clarityn.model;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Attaches this install's device id to the signed-in account, for the named app.
 */
public class AttachPOSTrequest_schema {

    @Expose
    private String appName;
    @Expose
    private String deviceId;

    /**
     * 
     * @param appName
     *     The appName
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * 
     * @param deviceId
     *     The deviceId
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }
}
