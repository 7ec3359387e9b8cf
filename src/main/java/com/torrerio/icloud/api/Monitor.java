/*
 * Registers monitors of two kinds: real-time monitors for nodes, and historical monitors with
 * thresholds for clusters and general groups. Historical monitors are removed and updated by id,
 * and their member node uuids and thresholds can be changed separately. Removing a real-time
 * monitor takes the monitor entity itself.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.MonitorEntity;
import com.torrerio.icloud.commontypes.ThresholdEntity;

public interface Monitor {

	void addNodeRealTimeMonitor(MonitorEntity monitor);

	void removeRealTimeMonitor(MonitorEntity monitor);

	void addClusterHistoricalMonitor(MonitorEntity monitor, ThresholdEntity threshold);

	void removeClusterHistoricalMonitor(String id);

	void updateClusterChildNode(String id, String[] uuids);

	void updateClusterThreshold(String id, ThresholdEntity threshold);

	void addGeneralGroupHistoricalMonitor(MonitorEntity monitor, ThresholdEntity threshold);

	void removeGeneralGroupHistoricalMonitor(String id);

	void updateGeneralGroupNode(String id, String[] uuids);

	void updateGeneralGroupThreshold(String id, ThresholdEntity threshold);
}
