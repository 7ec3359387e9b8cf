package com.torrerio.imanager.security.core;

/**
 * 系统用户id
 */
public class UserId {
	/** 值 */
	public final int value;

	/**
	 * Wraps the internal int id so realms can find it by type among the principals.
	 */
	public UserId(int value) {
		this.value = value;
	}
}
