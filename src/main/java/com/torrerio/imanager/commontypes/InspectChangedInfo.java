/*
 * Public-field record of an app id with added and removed counts.
 */
package com.torrerio.imanager.commontypes;

public class InspectChangedInfo {
	public long appId;
	public int addedCount;
	public int removedCount;

	public InspectChangedInfo() {
	}
}
