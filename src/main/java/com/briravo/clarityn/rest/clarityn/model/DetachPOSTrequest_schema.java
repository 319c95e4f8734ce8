package com.briravo.clarityn.rest.clarityn.model;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Detaches this install's device id from the signed-in account.
 */
public class DetachPOSTrequest_schema {

    @Expose
    private String deviceId;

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
