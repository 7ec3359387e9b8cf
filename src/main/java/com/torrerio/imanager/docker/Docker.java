/*
 * Contract for one Docker host: start, stop and restart containers by ID, remove volumes, report
 * the host address, list containers and query real-time performance over a period.
 */
package com.torrerio.imanager.docker;

import com.github.dockerjava.api.model.Container;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceItem;

import java.util.List;

public interface Docker {

    void init();

    boolean stopContainer(String id);

    boolean restartContainer(String id);

    boolean startContainer(String id);

    boolean removeVolume(String volumeName);

    String getDockerIP();

    PerformanceItem queryRealTimePerformance(String uuid, MetricType type, long period);

    List<Container> getAllContainer();
}
