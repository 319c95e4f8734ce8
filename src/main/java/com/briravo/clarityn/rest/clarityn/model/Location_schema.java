package com.briravo.clarityn.rest.clarityn.model;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The user's saved locations, as the authenticated app API sends and takes them. No field of it
 * is read or set in the app.
 */
public class Location_schema {

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }
}
