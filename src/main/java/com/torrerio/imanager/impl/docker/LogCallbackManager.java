/*
 * Keeps one PowerfulDockerImpl.ContainerLogCallback per container id in a static concurrent map
 * shared across the process; addCallback replaces any entry with the same id, and no method
 * removes one.
 */
package com.torrerio.imanager.impl.docker;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 日志收集管理
 */
public class LogCallbackManager {
	private static Map<String, PowerfulDockerImpl.ContainerLogCallback> callbacks = Maps.newConcurrentMap();

	public static boolean containsKey(String id) {
		return callbacks.containsKey(id);
	}

	public static PowerfulDockerImpl.ContainerLogCallback getCallback(String id) {
		return callbacks.get(id);
	}

	public static void addCallback(String id, PowerfulDockerImpl.ContainerLogCallback callback) {
		callbacks.put(id, callback);
	}
}
