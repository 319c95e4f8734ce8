/*
 * Gson-mapped response body holding a single nullable Integer count, with equality and hashing
 * based only on that value.
 */
package com.briravo.clarityn.rest.clarityn.model;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Push_updateGETresponse_schema {

    /**
     * Boxed Integer, so a missing field stays null rather than zero; equals treats two null counts
     * as equal.
     */
    @Expose
    private Integer pushed;

    /**
     * 
     * @return
     *     The pushed
     */
    public Integer getPushed() {
        return pushed;
    }

    /**
     * 
     * @param pushed
     *     The pushed
     */
    public void setPushed(Integer pushed) {
        this.pushed = pushed;
    }

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // The hash uses only pushed, the same single field compared in equals, so equal objects
        // always hash alike.
        return new HashCodeBuilder().append(pushed).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        // instanceof also rejects null, so equals(null) returns false.
        if (!(other instanceof Push_updateGETresponse_schema)) return false;
        Push_updateGETresponse_schema rhs = (Push_updateGETresponse_schema) other;
        return new EqualsBuilder().append(pushed, rhs.pushed).isEquals();
    }
}
