/*
 * Keeps a process-wide registry in a static concurrent map from container id to its stats
 * callback; adding a callback for an id already present replaces the old one.
 */
package com.torrerio.imanager.impl;

import com.google.common.collect.Maps;

import java.util.Map;

public class DockerPerformanceManager {

    private static Map<String, DockerHelper.StatsCallback> cbks = Maps.newConcurrentMap();

    public static boolean containsKey(String containerId) {
        return cbks.containsKey(containerId);

    }

    public static DockerHelper.StatsCallback getCallback(String containerId) {
        return cbks.get(containerId);
    }

    public static void addCallback(String containerId, DockerHelper.StatsCallback cbk) {
        cbks.put(containerId, cbk);
    }
}
