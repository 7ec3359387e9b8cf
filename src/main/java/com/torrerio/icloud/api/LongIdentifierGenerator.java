/*
 * Supplies long identifiers, one for each call to next.
 */
package com.torrerio.icloud.api;

public interface LongIdentifierGenerator {

	long next();
}
