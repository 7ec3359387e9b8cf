/*
 * Singleton ObjectStatus for the CREATING value, reachable only through INSTANCE.
 */
package com.torrerio.imanager.commontypes;

public class CreatingObjectStatus extends ObjectStatus {

	public static final ObjectStatus INSTANCE = new CreatingObjectStatus();

	private CreatingObjectStatus() {
		super("CREATING");
	}
}
