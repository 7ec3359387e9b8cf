package com.torrerio.imanager.commontypes;

/**
 * 当前 Subject 实例的信息
 */
public class SubjectInfo {
	/**
	 * This is the only field. It stays null until assigned.
	 */
	public String displayName;
}
