/*
 * Holds a user's numeric id, username and stored password for login.
 */
package com.torrerio.imanager.security.core;

public class AuthenticationInfoEntity {
	public int id;
	public String username;
	public String password;
}
