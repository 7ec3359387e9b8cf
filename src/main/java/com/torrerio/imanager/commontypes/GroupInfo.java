/*
 * Group record with public id, name and userId fields, plus a setter for id.
 */
package com.torrerio.imanager.commontypes;

public class GroupInfo {
	public long id;
	public String name;
	public int userId;

	public GroupInfo() {
	}

	public void setId(long id) {
		this.id = id;
	}
}
