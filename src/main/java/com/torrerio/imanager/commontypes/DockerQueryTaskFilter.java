/*
 * Task query filter with service, label and desired-state value lists, serialized by fastjson.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class DockerQueryTaskFilter {
	private List<String> service;
	private List<String> label;
	/**
	 * The key desired-state has a hyphen, which no Java field name can hold, so the annotation
	 * maps it to desiredState.
	 */
	@JSONField(name = "desired-state")
	private List<String> desiredState;

	public List<String> getService() {
		return service;
	}

	public void setService(List<String> service) {
		this.service = service;
	}

	public List<String> getLabel() {
		return label;
	}

	public void setLabel(List<String> label) {
		this.label = label;
	}

	public List<String> getDesiredState() {
		return desiredState;
	}

	public void setDesiredState(List<String> desiredState) {
		this.desiredState = desiredState;
	}
}
