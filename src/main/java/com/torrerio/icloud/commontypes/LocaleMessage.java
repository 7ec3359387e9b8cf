/*
 * A serializable message made of an enum key plus arguments, both fixed once it is constructed.
 */
package com.torrerio.icloud.commontypes;

import java.io.Serializable;

public class LocaleMessage<T extends Enum<?>> implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Serializable[] NO_ARGS = new Serializable[0];
    public final T key;
    public final Serializable[] args;

    public LocaleMessage(T key, Serializable... args) {
        this.key = key;
        // A null varargs array becomes the shared empty array; any other array is cloned, so later
        // edits by the caller don't change args.
        this.args = args == null ? NO_ARGS : args.clone();
    }
}
