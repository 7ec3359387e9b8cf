/*
 * For each key made of a uuid and a metric type, keeps a bounded deque of samples with the newest
 * at the tail. addRealTimePerformanceInfo appends a copy and drops the oldest entries beyond
 * capacity. getRealTimePerformanceInfo reads the newest count entries from the tail. Both lock the
 * deque itself, while the ConcurrentHashMap guards its creation.
 */
package com.torrerio.icloud.impl;

import com.torrerio.icloud.api.Data;
import com.torrerio.icloud.commontypes.PerformanceInfo;
import com.torrerio.imanager.commontypes.MetricType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The latest real-time performance samples of each virtual machine (uuid) and metric, in memory: the newest
 * {@code capacity} of them, as the QueryRealTimePerformanceRunnable beans add them.
 */
public class DataImpl implements Data {

	private final ConcurrentMap<String, Deque<PerformanceInfo>> samples =
			new ConcurrentHashMap<String, Deque<PerformanceInfo>>();
	/**
	 * Defaults to 720 samples per key; setCapacity raises values below 1 to 1, so 0 or -5 becomes
	 * 1. A new limit trims a deque at that deque's next add.
	 */
	private int capacity = 720;

	public void setCapacity(int capacity) {
		this.capacity = Math.max(1, capacity);
	}

	/**
	 * @return at most {@code count} samples, oldest first; none when count is not positive
	 */
	@Override
	public List<PerformanceInfo> getRealTimePerformanceInfo(String uuid, MetricType metricType, int count) {
		List<PerformanceInfo> result = new ArrayList<PerformanceInfo>();
		// A null uuid gives an empty list, and so do an unknown key and a count of zero or less.
		Deque<PerformanceInfo> queue = uuid == null ? null : samples.get(key(uuid, metricType));
		if (queue == null || count <= 0) {
			return result;
		}
		synchronized (queue) {
			// Walks newest first and inserts each sample at the front, so the list ends up oldest
			// first. For the deque [a, b, c, d] with count 2, the walk visits d then c and returns
			// [c, d].
			Iterator<PerformanceInfo> newestFirst = queue.descendingIterator();
			while (newestFirst.hasNext() && result.size() < count) {
				// Hands out copies, so callers cannot change the stored samples.
				result.add(0, copy(newestFirst.next()));
			}
		}
		return result;
	}

	@Override
	public void addRealTimePerformanceInfo(String uuid, MetricType metricType, PerformanceInfo performanceInfo) {
		if (uuid == null || performanceInfo == null) {
			return;
		}
		String key = key(uuid, metricType);
		Deque<PerformanceInfo> queue = samples.get(key);
		// putIfAbsent followed by get makes concurrent first adds for one key share the same
		// deque, whichever thread created it.
		if (queue == null) {
			samples.putIfAbsent(key, new ArrayDeque<PerformanceInfo>());
			queue = samples.get(key);
		}
		// ArrayDeque is not thread-safe, so reads and writes lock the same deque object.
		synchronized (queue) {
			queue.addLast(copy(performanceInfo));
			// Drops from the head until the size fits: with a capacity of 720, the 721st sample
			// pushes out the oldest.
			while (queue.size() > capacity) {
				queue.removeFirst();
			}
		}
	}

	private static String key(String uuid, MetricType metricType) {
		// A null metric type gives the key "uuid/null", which is kept apart from every real
		// metric.
		return uuid + '/' + metricType;
	}

	/**
	 * Only yValue is carried into the copy; every other field of the sample keeps its default
	 * value.
	 */
	private static PerformanceInfo copy(PerformanceInfo info) {
		PerformanceInfo copy = new PerformanceInfo();
		copy.yValue = info.yValue;
		return copy;
	}
}
