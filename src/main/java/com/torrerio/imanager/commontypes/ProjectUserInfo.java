/*
 * Pairs an array of user ids with an array of project ids.
 */
package com.torrerio.imanager.commontypes;

public class ProjectUserInfo {
	public String[] userIds;
	public String[] projectIds;

	public ProjectUserInfo() {
	}
}
