/*
 * Holds a start and an end date parsed from JSON. Equality and the hash code both use exactly
 * these two dates. Two instances with the same dates, nulls included, are therefore equal.
 */
package com.briravo.clarityn.rest.clarityn.model;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The dates of one pollen category in the season response, "yyyy-MM-dd". Only Spores carries an
 * end date.
 */
public class Grass {

    @Expose
    private String startDate;
    @Expose
    private String endDate;

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Uses the same fields, in the same order, as equals, so equal objects always hash alike.
        return new HashCodeBuilder().append(startDate).append(endDate).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        // instanceof also rejects null, and it admits subclasses.
        if (!(other instanceof Grass)) return false;
        Grass rhs = (Grass) other;
        return new EqualsBuilder().append(startDate, rhs.startDate).append(endDate, rhs.endDate).isEquals();
    }
}
