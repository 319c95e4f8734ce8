package com.briravo.clarityn.rest.googleplaces.model;

import com.google.gson.annotations.Expose;

/**
 * Places details answer: status is "OK" when result holds the place.
 */
public class GooglePlaceDetail {

    @Expose
    private String status;
    @Expose
    private Result result;

    public String getStatus() {
        return status;
    }

    public Result getResult() {
        return result;
    }
}
