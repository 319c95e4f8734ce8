package com.briravo.clarityn.rest.googleplaces.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One autocomplete suggestion: its text and the id to ask its details with.
 */
public class Prediction {

    @Expose
    private String description;
    @Expose
    @SerializedName("place_id")
    private String placeId;

    public String getDescription() {
        return description;
    }

    public String getPlaceId() {
        return placeId;
    }
}
