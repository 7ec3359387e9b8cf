/*
 * Abstract base class that gives subclasses a public shallow clone through Object.clone, so fields
 * that refer to objects are shared with the copy.
 */
package com.torrerio.icloud.commontypes;

import java.io.Serializable;

public abstract class CloneableObject implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    @Override
    public CloneableObject clone() {
        try {
            return (CloneableObject) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen because the class implements Cloneable; the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
