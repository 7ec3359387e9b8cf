/*
 * Public-field record of an app id, an address and a user id.
 */
package com.torrerio.imanager.commontypes;

public class InspectAppInfo {
	public long appId;
	public String address;
	public int userId;

	public InspectAppInfo() {
	}
}
