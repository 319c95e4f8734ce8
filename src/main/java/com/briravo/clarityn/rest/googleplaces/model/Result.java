package com.briravo.clarityn.rest.googleplaces.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A place's details: where it is and the parts of its address.
 */
public class Result {

    @Expose
    private Geometry geometry;
    @Expose
    @SerializedName("address_components")
    private List<AddressComponent> addressComponents;

    public Geometry getGeometry() {
        return geometry;
    }

    public List<AddressComponent> getAddressComponents() {
        return addressComponents;
    }
}
