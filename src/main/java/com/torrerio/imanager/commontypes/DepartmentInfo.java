/*
 * Department record: numeric id, name, and the id of its parent.
 */
package com.torrerio.imanager.commontypes;

public class DepartmentInfo {
	public int id;
	public String depName;
	public int parentId;

	public DepartmentInfo() {
	}
}
