/*
 * Checks a monitor's group average against its threshold. run delegates to check, which reads the
 * threshold and the uuids once and fetches, for each uuid, up to one period's worth of samples
 * from Data. It averages per node, then across the nodes that had samples, and calls
 * processMaximum or processMinimum on the monitor's listener. updateThreshold and updateUuids may
 * be called from other threads, and the volatile fields make the new values visible to the next
 * run.
 */
package com.torrerio.icloud.impl;

import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.api.Data;
import com.torrerio.icloud.api.PerformanceListener;
import com.torrerio.icloud.commontypes.MonitorEntity;
import com.torrerio.icloud.commontypes.PerformanceEntity;
import com.torrerio.icloud.commontypes.PerformanceInfo;
import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * Runs every {@link MonitorEntity#period} seconds: averages the metric of each monitored node over the period from
 * the real-time samples kept in {@link Data} (taken every {@code sampleInterval} seconds), and tells the listener
 * when the group average is above {@link ThresholdEntity#maxUsage} or below {@link ThresholdEntity#minUsage}.
 */
public class QueryHistoricalPerformanceRunnable implements Runnable {

	private static MessageConveyor<ComponentsImplResource> messageConveyor = new MessageConveyor<ComponentsImplResource>(
			ComponentsImplResource.class);
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);
	private static LocLogger logger = loggerFactory.getLocLogger(QueryHistoricalPerformanceRunnable.class);

	private final MonitorEntity monitor;
	private volatile ThresholdEntity threshold;
	private volatile String[] uuids;
	private Data data;
	private int sampleInterval = 5;

	public QueryHistoricalPerformanceRunnable(MonitorEntity monitor, ThresholdEntity threshold) {
		this.monitor = monitor;
		this.threshold = threshold == null ? null : threshold.clone();
		// ArrayUtils.clone copies the array, and gives null for null, so later changes to
		// monitor.uuids do not reach this runnable.
		this.uuids = ArrayUtils.clone(monitor.uuids);
	}

	public void setData(Data data) {
		this.data = data;
	}

	public void setSampleInterval(int sampleInterval) {
		this.sampleInterval = sampleInterval;
	}

	public void updateThreshold(ThresholdEntity value) {
		this.threshold = value == null ? null : value.clone();
	}

	public void updateUuids(String[] values) {
		this.uuids = ArrayUtils.clone(values);
	}

	@Override
	public void run() {
		try {
			check();
		} catch (RuntimeException e) {
			// Failures are logged and swallowed, so run never throws a RuntimeException.
			logger.warn("historical " + monitor.type + " check of " + monitor.id + " failed: " + e.getMessage(), e);
		}
	}

	private void check() {
		ThresholdEntity currentThreshold = this.threshold;
		String[] currentUuids = this.uuids;
		PerformanceListener listener = monitor.listener;
		// Any missing input ends the run quietly, with no listener call.
		if (data == null || listener == null || currentThreshold == null || ArrayUtils.isEmpty(currentUuids)) {
			return;
		}
		// This is the number of samples per period: period 60 with sampleInterval 5 gives 12,
		// period 3 gives 0 raised to 1, and a sampleInterval of zero counts as 1.
		int count = Math.max(1, monitor.period / Math.max(1, sampleInterval));
		double total = 0;
		int measured = 0;
		for (String uuid : currentUuids) {
			List<PerformanceInfo> samples = data.getRealTimePerformanceInfo(uuid, monitor.type, count);
			// A node without samples is left out of the average instead of counting as zero.
			if (samples == null || samples.isEmpty()) {
				continue;
			}
			double sum = 0;
			for (PerformanceInfo sample : samples) {
				sum += sample.yValue;
			}
			total += sum / samples.size();
			measured++;
		}
		if (measured == 0) {
			return;
		}
		double average = total / measured;
		PerformanceEntity performance = new PerformanceEntity();
		performance.id = monitor.id;
		performance.uuids = currentUuids;
		// total is the sum of the per-node averages over the measured nodes only, while uuids
		// lists every current node, unmeasured ones included.
		performance.total = total;
		performance.threshold = currentThreshold;
		// Per-node averages of 80 and 40 give a total of 120 and an average of 60; with maxUsage
		// 70 and minUsage 65, only processMinimum is called. An average equal to either bound
		// triggers neither.
		if (average > currentThreshold.maxUsage) {
			listener.processMaximum(performance);
		} else if (average < currentThreshold.minUsage) {
			listener.processMinimum(performance);
		}
	}
}
