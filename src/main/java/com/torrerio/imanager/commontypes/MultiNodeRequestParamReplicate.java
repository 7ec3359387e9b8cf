/*
 * Replication setting for one service: a type string and an int count that stays 0 until set.
 */
package com.torrerio.imanager.commontypes;

public class MultiNodeRequestParamReplicate {
	
	private String replicateType;
	
	private int replicateNum;

	public String getReplicateType() {
		return replicateType;
	}

	public void setReplicateType(String replicateType) {
		this.replicateType = replicateType;
	}

	public int getReplicateNum() {
		return replicateNum;
	}

	public void setReplicateNum(int replicateNum) {
		this.replicateNum = replicateNum;
	}
	
	
}
