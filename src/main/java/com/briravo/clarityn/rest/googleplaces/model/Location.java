package com.briravo.clarityn.rest.googleplaces.model;

import com.google.gson.annotations.Expose;

/**
 * A point of the Places answer, in degrees.
 */
public class Location {

    @Expose
    private Double lat;
    @Expose
    private Double lng;

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }
}
