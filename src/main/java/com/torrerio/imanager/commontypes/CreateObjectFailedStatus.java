/*
 * Singleton ObjectStatus for the CREATE_FAILED value; the private constructor blocks further
 * instances.
 */
package com.torrerio.imanager.commontypes;

public class CreateObjectFailedStatus extends ObjectStatus {

	public static final ObjectStatus INSTANCE = new CreateObjectFailedStatus();

	private CreateObjectFailedStatus() {
		super("CREATE_FAILED");
	}
}
