/*
 * Pairs an array of app ids with an array of project ids.
 */
package com.torrerio.imanager.commontypes;

public class ProjectAppInfo {
	public String[] appIds;
	public String[] projectIds;

	public ProjectAppInfo() {
	}
}
