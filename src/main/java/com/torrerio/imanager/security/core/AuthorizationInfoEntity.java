/*
 * Holds a user's role and permission strings as two sets.
 */
package com.torrerio.imanager.security.core;

import java.util.Set;

public class AuthorizationInfoEntity {
	public Set<String> roles;
	public Set<String> permissions;
}
