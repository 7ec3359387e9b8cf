/*
 * Declares keepalived settings per application and backup node addresses per host or node id.
 */
package com.torrerio.imanager.dao;

import com.torrerio.imanager.commontypes.BackUpNodeInfo;
import com.torrerio.imanager.commontypes.KeepAlivedInfo;

import java.util.List;

public interface KeepAlivedDao {
		
	KeepAlivedInfo getKeepAlivedInfo(final String appId);
	
	void insertKeepAlivedInfo(final KeepAlivedInfo keepAlivedInfo);
	
	void updateKeepAlivedInfo(final KeepAlivedInfo keepAlivedInfo);
	
	void disableKeepAlived(final String appId);
	
	
	List<BackUpNodeInfo> getBackUpNodeInfo(final String appId);

	/**
	 * Stores by a string host id, while reads and deletes use int node ids.
	 */
	void insertBackUpAddress(final String hostId, final String address);

	List<String> getBackUpAddress(final int[] nodeIds);

	void deleteBackUpAddress(final int[] nodeIds);
	
	
	
}
