/*
 * Wraps a user id string; equals, hashCode and toString all use that value.
 */
package com.torrerio.icloud.commontypes;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserId implements Serializable {

    private static final long serialVersionUID = -8265019832374915307L;
    public final String value;

    /**
     * Stores the value as given, null included; EqualsBuilder treats two null values as equal.
     */
    public UserId(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        // An exact class comparison rules out subclass instances.
        if (obj == null || getClass() != obj.getClass()) return false;

        UserId that = (UserId) obj;
        return new EqualsBuilder().append(value, that.value).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(value).hashCode();
    }

    @Override
    public String toString() {
        // Returns null when the object was constructed with null.
        return value;
    }
}
