/*
 * Bean holding only a container id string.
 */
package com.torrerio.imanager.commontypes;

public class ComposeUIContainerDetail {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
