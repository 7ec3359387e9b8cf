/*
 * Reads and records real-time performance samples keyed by uuid and metric type; reads also take a
 * count.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.PerformanceInfo;
import com.torrerio.imanager.commontypes.MetricType;

import java.util.List;

public interface Data {

	List<PerformanceInfo> getRealTimePerformanceInfo(String uuid, MetricType metricType, int count);

	void addRealTimePerformanceInfo(String uuid, MetricType metricType, PerformanceInfo performanceInfo);
}
