/*
 * Immutable identifier that creates a random UUID string when it is constructed; equality, hashing
 * and toString all use that string.
 */
package com.torrerio.icloud.commontypes;

import java.io.Serializable;
import java.util.UUID;

public class InternalId implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String value;

    /**
     * Each new instance gets a fresh value, so two ids created separately are unequal; equal ids
     * come only from the same instance or a deserialized copy of it.
     */
    public InternalId() {
        this.value = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass keeps subclass instances from being equal to this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return value.equals(((InternalId) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
