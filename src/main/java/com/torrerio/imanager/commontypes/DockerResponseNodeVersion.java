/*
 * Holds the numeric Index of a node version; a missing Index reads as 0.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

public class DockerResponseNodeVersion {
	@JSONField(name = "Index")
	private int index;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
