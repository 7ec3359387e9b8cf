/*
 * Service query filter with name and label value lists, shaped like the container filter.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

public class DockerQueryServiceFilter {
	private List<String> name;
	private List<String> label;

	public List<String> getName() {
		return name;
	}

	public void setName(List<String> name) {
		this.name = name;
	}

	public List<String> getLabel() {
		return label;
	}

	public void setLabel(List<String> label) {
		this.label = label;
	}
}
