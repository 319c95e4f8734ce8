package com.briravo.clarityn.rest.googleplaces.model;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Places autocomplete answer: the places that match the input.
 */
public class GooglePlaceAutocomplete {

    @Expose
    private List<Prediction> predictions;

    public List<Prediction> getPredictions() {
        return predictions;
    }
}
