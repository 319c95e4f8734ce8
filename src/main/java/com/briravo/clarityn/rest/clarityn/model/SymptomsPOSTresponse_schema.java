/*
 * A response type with no fields; toString prints only the class name and identity hash.
 */
package com.briravo.clarityn.rest.clarityn.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class SymptomsPOSTresponse_schema {

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }
}
