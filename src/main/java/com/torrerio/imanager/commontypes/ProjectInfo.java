/*
 * Project record with an int id and a name.
 */
package com.torrerio.imanager.commontypes;

public class ProjectInfo {
	public int id;
	public String name;

	public ProjectInfo() {
	}
}
