/*
 * Node query filter holding a list of node ids to match.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

public class DockerQueryNodeFilter {
	private List<String> id;

	public List<String> getId() {
		return id;
	}

	public void setId(List<String> id) {
		this.id = id;
	}
}
