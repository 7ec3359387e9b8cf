/*
 * Project record extended with counts of apps and users.
 */
package com.torrerio.imanager.commontypes;

public class ProjectSummaryInfo extends ProjectInfo {
	public int appCount;
	public int userCount;

	public ProjectSummaryInfo() {
	}
}
