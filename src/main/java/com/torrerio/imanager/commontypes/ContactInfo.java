/*
 * Contact record with an id, an email and a user id; email has no setter.
 */
package com.torrerio.imanager.commontypes;

public class ContactInfo {
	public String id;
	public String email;
	public int userId;

	public ContactInfo() {
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}
