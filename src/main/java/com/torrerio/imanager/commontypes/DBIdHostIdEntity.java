/*
 * Public-field pair linking a database id to a host id.
 */
package com.torrerio.imanager.commontypes;

public class DBIdHostIdEntity {
	public String hostId;
	public String dbId;

	public DBIdHostIdEntity() {
	}
}
