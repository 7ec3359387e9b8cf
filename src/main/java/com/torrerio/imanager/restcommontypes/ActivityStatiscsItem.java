/*
 * Carries a type label with its online and offline counts.
 */
package com.torrerio.imanager.restcommontypes;

public class ActivityStatiscsItem {

	public String type;
	public int onlineCount;
	public int offlineCount;

	public ActivityStatiscsItem(String type) {
		this.type = type;
	}
}
