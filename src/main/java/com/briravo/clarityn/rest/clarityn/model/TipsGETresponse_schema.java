package com.briravo.clarityn.rest.clarityn.model;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One entry of the tips list: the tip's text and the id of its image. Equality is by value, since
 * pages look their tip up again after it went through JSON.
 */
public class TipsGETresponse_schema {

    @Expose
    private String tip;
    @Expose
    private String image;

    /**
     * 
     * @return
     *     The tip
     */
    public String getTip() {
        return tip;
    }

    /**
     * 
     * @return
     *     The image
     */
    public String getImage() {
        return image;
    }

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(tip).append(image).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof TipsGETresponse_schema)) return false;
        TipsGETresponse_schema rhs = (TipsGETresponse_schema) other;
        return new EqualsBuilder().append(tip, rhs.tip).append(image, rhs.image).isEquals();
    }
}
