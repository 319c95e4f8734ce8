/*
 * Wraps the Location parsed from the Places JSON. It is null when the answer has none.
 */
package com.briravo.clarityn.rest.googleplaces.model;

import com.google.gson.annotations.Expose;

/**
 * Where a place is.
 */
public class Geometry {

    @Expose
    private Location location;

    public Location getLocation() {
        return location;
    }
}
