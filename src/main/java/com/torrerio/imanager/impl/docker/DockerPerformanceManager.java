/*
 * Keeps one StatsCallback per container id in a static concurrent map, so all callers in the
 * process share the registered stats streams; entries are only added or replaced, never removed.
 */
package com.torrerio.imanager.impl.docker;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 性能收集管理
 */
public class DockerPerformanceManager {
	private static Map<String, DockerImpl.StatsCallback> callbacks = Maps.newConcurrentMap();

	public static boolean containsKey(String id) {
		return callbacks.containsKey(id);
	}

	public static DockerImpl.StatsCallback getCallback(String id) {
		return callbacks.get(id);
	}

	public static void addCallback(String id, DockerImpl.StatsCallback callback) {
		callbacks.put(id, callback);
	}
}
