/*
 * Abstract base for status values, each holding one immutable string chosen by its subclass.
 */
package com.torrerio.imanager.commontypes;

public abstract class ObjectStatus {

	private final String value;

	protected ObjectStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
