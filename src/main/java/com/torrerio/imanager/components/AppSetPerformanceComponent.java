/*
 * Declares a query of one container's metric performance between a start and end time.
 */
package com.torrerio.imanager.components;

import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceInfo;

public interface AppSetPerformanceComponent {
    PerformanceInfo getPerformance(String containerName, MetricType metricType, long startTime, long endTime);
}
