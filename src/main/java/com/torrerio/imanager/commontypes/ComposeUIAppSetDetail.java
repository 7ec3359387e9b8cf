/*
 * fastjson-mapped detail of one app set: name, running flag, string labels and ports.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

public class ComposeUIAppSetDetail {
	private String name;
	/**
	 * The JSON key is_running binds to this field, whose accessors are isRunning and setRunning.
	 */
	@JSONField(name = "is_running")
	private boolean running;
	private Map<String, String> labels;
	/**
	 * Ports stay an untyped JSONObject, so their shape is not fixed here.
	 */
	private JSONObject ports;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public Map<String, String> getLabels() {
		return labels;
	}

	public void setLabels(Map<String, String> labels) {
		this.labels = labels;
	}

	public JSONObject getPorts() {
		return ports;
	}

	public void setPorts(JSONObject ports) {
		this.ports = ports;
	}
}
