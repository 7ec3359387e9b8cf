/*
 * Keeps a set of node uuids and, on each run, asks the current Virtualization for one metric of
 * all of them in a single call, storing each node's value in Data. addUuids and removeUuids may
 * run on other threads while a query is in progress, and each run works on its own snapshot of the
 * set.
 */
package com.torrerio.icloud.impl;

import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.api.Data;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.commontypes.PerformanceInfo;
import com.torrerio.icloud.commontypes.RealTimePerformanceInfo;
import com.torrerio.icloud.impl.web.APIFactory;
import com.torrerio.icloud.impl.web.BeanFactory;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * Samples one metric of the monitored nodes each time it runs and stores the values in {@link Data}.
 */
public class QueryRealTimePerformanceRunnable implements Runnable {

	private static MessageConveyor<ComponentsImplResource> messageConveyor = new MessageConveyor<ComponentsImplResource>(
			ComponentsImplResource.class);
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);
	private static LocLogger logger = loggerFactory.getLocLogger(QueryRealTimePerformanceRunnable.class);

	/**
	 * Copy-on-write, so iteration never sees a change partway through; a uuid added twice is kept
	 * once.
	 */
	private final Set<String> uuids = new CopyOnWriteArraySet<String>();
	private MetricType metricType = MetricType.CPU;
	private Data data;

	public void setMetricType(MetricType metricType) {
		this.metricType = metricType;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public void addUuids(String[] values) {
		if (values == null) {
			return;
		}
		for (String uuid : values) {
			if (StringUtils.isNotBlank(uuid)) {
				// Blank uuids are never added, so the platform is never asked about them.
				uuids.add(uuid);
			}
		}
	}

	public void removeUuids(String[] values) {
		if (values == null) {
			return;
		}
		for (String uuid : values) {
			// Only null is skipped here; a blank value simply matches nothing.
			if (uuid != null) {
				uuids.remove(uuid);
			}
		}
	}

	@Override
	public void run() {
		try {
			query();
		} catch (RuntimeException e) {
			logger.warn("real-time " + metricType + " query failed: " + e.getMessage(), e);
		}
	}

	private void query() {
		// The snapshot fixes the order, so result.yValues[i] is taken to belong to current[i].
		String[] current = uuids.toArray(new String[0]);
		if (current.length == 0 || data == null) {
			return;
		}
		// The lookup happens on every run, so a Virtualization made available later is used; when
		// there is no factory or no virtualization, the run is skipped.
		APIFactory factory = BeanFactory.getAPIFactory();
		Virtualization virtualization = factory == null ? null : factory.getVirtualization();
		if (virtualization == null) {
			return;
		}
		RealTimePerformanceInfo result = virtualization.queryRealTimePerformance(current, metricType);
		if (result == null || result.yValues == null) {
			return;
		}
		// This guards against a short answer: three uuids with two values store the first two
		// values and drop the third uuid.
		int count = Math.min(current.length, result.yValues.length);
		for (int i = 0; i < count; i++) {
			// Only yValue is set on the stored sample.
			PerformanceInfo info = new PerformanceInfo();
			info.yValue = result.yValues[i];
			data.addRealTimePerformanceInfo(current[i], metricType, info);
		}
	}
}
