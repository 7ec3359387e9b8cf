/*
 * Plain pairing of a host id and an application id, both strings, with identity equality.
 */
package com.torrerio.imanager.commontypes;

public class AppIdHostIdEntry {
	public String hostId;
	public String appId;

	public AppIdHostIdEntry(){
	}
}
