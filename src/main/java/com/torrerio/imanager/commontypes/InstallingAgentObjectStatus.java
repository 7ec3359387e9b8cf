/*
 * Singleton status labelled INSTALLING_AGENT; its private constructor makes INSTANCE the sole
 * instance.
 */
package com.torrerio.imanager.commontypes;

public class InstallingAgentObjectStatus extends ObjectStatus {

	public static final ObjectStatus INSTANCE = new InstallingAgentObjectStatus();

	private InstallingAgentObjectStatus() {
		super("INSTALLING_AGENT");
	}
}
