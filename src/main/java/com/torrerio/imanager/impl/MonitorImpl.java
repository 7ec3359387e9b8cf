/*
 * Runs periodic performance monitors for clusters and general groups on one scheduled thread pool.
 * Real-time monitoring only adds or removes uuids on three injected runnables for CPU, RAM and
 * network. A historical monitor wraps a MonitorEntity in a QueryHistoricalPerformanceRunnable,
 * passes it through the bean configurator and schedules it every 60 seconds. The future and
 * runnable are kept in maps keyed by the monitor id followed by the historical type and metric
 * strings. Update methods push new thresholds or uuids into the stored runnable without
 * rescheduling, remove methods cancel the future, and the executor must exist, through start or
 * setExecutor, before any historical monitor is added.
 */
package com.torrerio.imanager.impl;

import com.torrerio.common.base.MessageConveyor;
import com.torrerio.common.base.NamedThreadFactory;
import com.torrerio.icloud.api.LifeCycle;
import com.torrerio.icloud.api.Monitor;
import com.torrerio.icloud.api.PerformanceListener;
import com.torrerio.icloud.api.RuntimeBeanConfigurator;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.icloud.commontypes.MonitorEntity;
import com.torrerio.icloud.commontypes.PerformanceType;
import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.icloud.impl.ClusterPerformance;
import com.torrerio.icloud.impl.QueryHistoricalPerformanceRunnable;
import com.torrerio.icloud.impl.QueryRealTimePerformanceRunnable;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public class MonitorImpl implements LifeCycle, Monitor {

	private static MessageConveyor<ComponentsImplResource> resourceMessages = new MessageConveyor<ComponentsImplResource>(
			ComponentsImplResource.class);
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory(resourceMessages);
	protected static LocLogger logger = loggerFactory.getLocLogger(MonitorImpl.class);

	/**
	 * Clusters and general groups use separate maps, so one id can have a monitor of each kind;
	 * each future map is kept in step with its runnable map by key.
	 */
	private Map<String, ScheduledFuture<?>> clusterFutures = new HashMap<String, ScheduledFuture<?>>();
	private Map<String, ScheduledFuture<?>> generalGroupFutures = new HashMap<String, ScheduledFuture<?>>();
	private Map<String, QueryHistoricalPerformanceRunnable> clusterRunnables = new HashMap<String, QueryHistoricalPerformanceRunnable>();
	private Map<String, QueryHistoricalPerformanceRunnable> generalGroupRunnables = new HashMap<String, QueryHistoricalPerformanceRunnable>();
	private ScheduledExecutorService executor = null;
	private RuntimeBeanConfigurator beanConfigurator;
	private QueryRealTimePerformanceRunnable cpuRealTimeRunnable;
	private QueryRealTimePerformanceRunnable ramRealTimeRunnable;
	private QueryRealTimePerformanceRunnable networkRealTimeRunnable;

	public void setCpuRealTimeRunnable(QueryRealTimePerformanceRunnable cpuRealTimeRunnable) {
		this.cpuRealTimeRunnable = cpuRealTimeRunnable;
	}

	public void setRamRealTimeRunnable(QueryRealTimePerformanceRunnable ramRealTimeRunnable) {
		this.ramRealTimeRunnable = ramRealTimeRunnable;
	}

	public void setNetworkRealTimeRunnable(QueryRealTimePerformanceRunnable networkRealTimeRunnable) {
		this.networkRealTimeRunnable = networkRealTimeRunnable;
	}

	public synchronized void setRuntimeBeanConfigurator(RuntimeBeanConfigurator beanConfigurator) {
		this.beanConfigurator = beanConfigurator;
	}

	synchronized void setExecutor(ScheduledExecutorService executor) {
		this.executor = executor;
	}

	/**
	 * A monitor with a blank id is ignored; otherwise the same uuids are registered with all three
	 * real-time runnables.
	 */
	@Override
	public void addNodeRealTimeMonitor(MonitorEntity monitor) {
		if (StringUtils.isBlank(monitor.id)) {
			// id为空，直接跳过
			return;
		}
		// 添加实时资源监控列表
		cpuRealTimeRunnable.addUuids(monitor.uuids);
		ramRealTimeRunnable.addUuids(monitor.uuids);
		networkRealTimeRunnable.addUuids(monitor.uuids);
	}

	/**
	 * Looks up by the CPU key, which matches because every historical monitor is scheduled with
	 * type CPU; an unknown id changes nothing.
	 */
	@Override
	public synchronized void updateClusterThreshold(String id, ThresholdEntity threshold) {
		String key = id.concat(PerformanceType.HISTORICAL.toString()).concat(MetricType.CPU.toString());
		QueryHistoricalPerformanceRunnable runnable = clusterRunnables.get(key);
		if (runnable != null) {
			runnable.updateThreshold(threshold);
		}
	}

	@Override
	public synchronized void updateGeneralGroupThreshold(String id, ThresholdEntity threshold) {
		String key = id.concat(PerformanceType.HISTORICAL.toString()).concat(MetricType.CPU.toString());
		QueryHistoricalPerformanceRunnable runnable = generalGroupRunnables.get(key);
		if (runnable != null) {
			runnable.updateThreshold(threshold);
		}
	}

	/**
	 * Forces a 60-second CPU historical check with a ClusterPerformance listener and drops the
	 * first uuid, so a cluster with uuids a, b, c is monitored on b and c only. A cluster with one
	 * uuid ends with an empty array, and nothing is scheduled.
	 */
	@Override
	public void addClusterHistoricalMonitor(MonitorEntity monitor, ThresholdEntity threshold) {
		// 只对CPU负载进行
		if (StringUtils.isBlank(monitor.id)) {
			// id为空，直接跳过
			return;
		}
		monitor.period = 60;
		monitor.type = MetricType.CPU;
		monitor.listener = new ClusterPerformance();
		monitor.performanceType = PerformanceType.HISTORICAL;
		// 取除第一台以后的子节点
		String[] uuids = new String[monitor.uuids.length - 1];
		for (int i = 1; i < monitor.uuids.length; i++) {
			uuids[i - 1] = monitor.uuids[i];
		}
		monitor.uuids = uuids;
		// 添加Historical监控任务
		this.scheduleHistoricalMonitor(monitor, threshold);
	}

	/**
	 * Any previous cluster monitor under the same id is cancelled first, so at most one runs per
	 * key. The object the configurator returns is both scheduled and stored, so later updates
	 * reach the running task, and an initial delay of 0 runs the first check at once.
	 */
	private synchronized void scheduleHistoricalMonitor(final MonitorEntity monitor, final ThresholdEntity threshold) {
		if (monitor == null) {
			return;
		}
		if (ArrayUtils.isEmpty(monitor.uuids)) {
			return;
		}
		// 移除之前的监控任务
		this.removeClusterHistoricalMonitor(monitor.id);
		QueryHistoricalPerformanceRunnable runnable = new QueryHistoricalPerformanceRunnable(monitor, threshold);
		QueryHistoricalPerformanceRunnable r = (QueryHistoricalPerformanceRunnable) beanConfigurator.configure(
				"queryHistoricalPerformanceRunnable", runnable);
		// Under ScheduledExecutorService rules, an exception thrown by one run suppresses all
		// later runs of this task.
		ScheduledFuture<?> future = executor.scheduleAtFixedRate(r, 0, monitor.period, TimeUnit.SECONDS);
		clusterFutures
				.put(monitor.id.concat(PerformanceType.HISTORICAL.toString()).concat(monitor.type.toString()), future);
		clusterRunnables.put(monitor.id.concat(PerformanceType.HISTORICAL.toString()).concat(monitor.type.toString()),
				r);
	}

	@Override
	public void removeRealTimeMonitor(MonitorEntity monitor) {
		cpuRealTimeRunnable.removeUuids(monitor.uuids);
		ramRealTimeRunnable.removeUuids(monitor.uuids);
		networkRealTimeRunnable.removeUuids(monitor.uuids);
	}

	/**
	 * cancel(false) lets a run already in progress finish; the runnable entry is removed only when
	 * a future existed for the key.
	 */
	@Override
	public synchronized void removeClusterHistoricalMonitor(String id) {
		if (StringUtils.isNotBlank(id)) {
			String key = id.concat(PerformanceType.HISTORICAL.toString()).concat(MetricType.CPU.toString());
			ScheduledFuture<?> future = clusterFutures.remove(key);
			if (future != null) {
				clusterRunnables.remove(key);
				future.cancel(false);
			}
		}
	}

	/**
	 * Follows the cluster pattern but keeps every uuid and uses a GeneralGroupPerformance
	 * listener, replaced by whatever object the configurator returns for the
	 * generalGroupPerformance name. No check for empty uuids is made here.
	 */
	@Override
	public synchronized void addGeneralGroupHistoricalMonitor(MonitorEntity monitor, ThresholdEntity threshold) {
		if (monitor == null) {
			return;
		}
		if (StringUtils.isBlank(monitor.id)) {
			// id为空，直接跳过
			return;
		}
		monitor.period = 60;
		monitor.type = MetricType.CPU;
		monitor.listener = new GeneralGroupPerformance();
		monitor.listener = (PerformanceListener) beanConfigurator.configure(
				"generalGroupPerformance", monitor.listener);
		monitor.performanceType = PerformanceType.HISTORICAL;
		// 移除之前的监控任务
		this.removeGeneralGroupHistoricalMonitor(monitor.id);
		QueryHistoricalPerformanceRunnable runnable = new QueryHistoricalPerformanceRunnable(monitor, threshold);
		QueryHistoricalPerformanceRunnable r = (QueryHistoricalPerformanceRunnable) beanConfigurator.configure(
				"queryHistoricalPerformanceRunnable", runnable);
		ScheduledFuture<?> future = executor.scheduleAtFixedRate(r, 0, monitor.period, TimeUnit.SECONDS);
		generalGroupFutures.put(monitor.id.concat(PerformanceType.HISTORICAL.toString()).concat(
				monitor.type.toString()), future);
		generalGroupRunnables.put(monitor.id.concat(PerformanceType.HISTORICAL.toString()).concat(
				monitor.type.toString()), r);
	}

	@Override
	public synchronized void removeGeneralGroupHistoricalMonitor(String id) {
		if (StringUtils.isNotBlank(id)) {
			String key = id.concat(PerformanceType.HISTORICAL.toString()).concat(MetricType.CPU.toString());
			ScheduledFuture<?> future = generalGroupFutures.remove(key);
			if (future != null) {
				generalGroupRunnables.remove(key);
				future.cancel(false);
			}
		}
	}

	/**
	 * Creates a five-thread pool only when none was injected through setExecutor, so calling start
	 * again keeps the current executor.
	 */
	@Override
	public synchronized void start() {
		if (executor == null) {
			this.executor = Executors.newScheduledThreadPool(5, new NamedThreadFactory("Monitor.scheduledExecutor"));
		}
	}

	@Override
	public void stop() {
		dispose();
	}

	/**
	 * Forgets all futures and runnables without cancelling them one by one. Shutting down the
	 * executor stops new runs, and for a pool from Executors.newScheduledThreadPool, pending
	 * periodic tasks are dropped by default. An executor must have been set or started first.
	 */
	@Override
	public void dispose() {
		this.clusterFutures.clear();
		this.generalGroupFutures.clear();
		this.clusterRunnables.clear();
		this.generalGroupRunnables.clear();

		this.executor.shutdown();
	}

	/**
	 * Replaces the uuids that a running cluster task watches exactly as given; the first-uuid drop
	 * done by addClusterHistoricalMonitor is not applied here.
	 */
	@Override
	public synchronized void updateClusterChildNode(String id, String[] uuids) {
		String key = id.concat(PerformanceType.HISTORICAL.toString()).concat(MetricType.CPU.toString());
		QueryHistoricalPerformanceRunnable runnable = clusterRunnables.get(key);
		if (runnable != null) {
			runnable.updateUuids(uuids);
		}
	}

	/**
	 * Works like updateClusterChildNode for general groups; an unknown id changes nothing.
	 */
	@Override
	public synchronized void updateGeneralGroupNode(String id, String[] uuids) {
		String key = id.concat(PerformanceType.HISTORICAL.toString()).concat(MetricType.CPU.toString());
		QueryHistoricalPerformanceRunnable runnable = generalGroupRunnables.get(key);
		if (runnable != null) {
			runnable.updateUuids(uuids);
		}
	}

}
