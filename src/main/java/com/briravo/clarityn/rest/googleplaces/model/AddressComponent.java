package com.briravo.clarityn.rest.googleplaces.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One part of a place's address, such as its town or county.
 */
public class AddressComponent {

    @Expose
    @SerializedName("short_name")
    private String shortName;

    public String getShortName() {
        return shortName;
    }
}
