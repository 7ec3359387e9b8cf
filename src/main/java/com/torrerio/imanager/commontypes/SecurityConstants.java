/*
 * Holds shared string constants: a comma divider, one permission string and the admin role name.
 */
package com.torrerio.imanager.commontypes;

public final class SecurityConstants {

	/**
	 * This is a one-character comma, referenced by name so every user of it shares the same
	 * separator.
	 */
	public final static String SUBPART_DIVIDER_TOKEN = ",";

	//---------------------------------------------------------------------------
	// 特殊权限常量
	//---------------------------------------------------------------------------
	public static final String PERM_QUERY_ALL_USER = "users:queryall";

	//---------------------------------------------------------------------------
	// 角色常量
	//---------------------------------------------------------------------------
	public static final String ROLE_ADMIN = "ADMIN";
}
