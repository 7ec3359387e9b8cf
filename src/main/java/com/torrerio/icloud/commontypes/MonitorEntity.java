/*
 * A monitoring request: an id, target uuids, the metric and performance type, a period and a
 * PerformanceListener callback.
 */
package com.torrerio.icloud.commontypes;

import com.torrerio.icloud.api.PerformanceListener;
import com.torrerio.imanager.commontypes.MetricType;

public class MonitorEntity {
    public String id;
    public String[] uuids;
    public MetricType type;
    public PerformanceType performanceType;
    public int period;
    public PerformanceListener listener;
}
