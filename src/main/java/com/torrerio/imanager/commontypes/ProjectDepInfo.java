/*
 * Pairs an array of dep ids with an array of project ids.
 */
package com.torrerio.imanager.commontypes;

public class ProjectDepInfo {
	public String[] depIds;
	public String[] projectIds;

	public ProjectDepInfo() {
	}
}
