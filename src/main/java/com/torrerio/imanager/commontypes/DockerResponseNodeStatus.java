/*
 * Node status part of a node response: state text and address, from the keys State and Addr.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

public class DockerResponseNodeStatus {
	@JSONField(name = "State")
	private String state;
	@JSONField(name = "Addr")
	private String addr;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}
}
