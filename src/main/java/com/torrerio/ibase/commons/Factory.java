/*
 * Contract for anything that creates a fresh instance of T on demand.
 */
package com.torrerio.ibase.commons;

public interface Factory<T> {

    T newObject();

}
