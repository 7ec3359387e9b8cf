/*
 * User record with an int id, a username and a password.
 */
package com.torrerio.imanager.commontypes;

public class UserInfo {
	public int id;
	public String username;
	public String password;

	public UserInfo() {
	}
}
