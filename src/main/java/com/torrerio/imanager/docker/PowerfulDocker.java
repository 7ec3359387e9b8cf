/*
 * Contract for Docker operations that name their target on each call. Swarm queries and updates go
 * to a manager IP and port. Compose, scale, stack and image-update operations pass both a
 * container ID and a Docker host along with the manager address. Container queries take a Docker
 * host or an IP and port. Queries return lists of response types, while the compose, scale and
 * stack operations return nothing.
 */
package com.torrerio.imanager.docker;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.Version;
import com.torrerio.imanager.commontypes.DockerQueryContainerFilter;
import com.torrerio.imanager.commontypes.DockerQueryNodeFilter;
import com.torrerio.imanager.commontypes.DockerQueryServiceFilter;
import com.torrerio.imanager.commontypes.DockerQueryTaskFilter;
import com.torrerio.imanager.commontypes.DockerResponseNode;
import com.torrerio.imanager.commontypes.DockerResponseNodeSpec;
import com.torrerio.imanager.commontypes.DockerResponseService;
import com.torrerio.imanager.commontypes.DockerResponseTask;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;

public interface PowerfulDocker {

    List<DockerResponseNode> getNodes(String managerIP, int managerPort);

    /**
     * Same as the two-argument form, plus a node filter object; the task and service overloads
     * below follow the same pattern.
     */
    List<DockerResponseNode> getNodes(String managerIP, int managerPort, DockerQueryNodeFilter nodeFilter);

    List<DockerResponseTask> getTasks(String managerIP, int managerPort);

    List<DockerResponseTask> getTasks(String managerIP, int managerPort, DockerQueryTaskFilter taskFilter);

    List<DockerResponseService> getServices(String managerIP, int managerPort);

    List<DockerResponseService> getServices(String managerIP, int managerPort, DockerQueryServiceFilter serviceFilter);

    Version getVersion(String ip, int port);

    /**
     * Takes the node ID together with an int index and the full node spec, and reports the outcome
     * as a boolean.
     */
    boolean updateNodeLabels(String managerIP, int managerPort, String nodeID, int index, DockerResponseNodeSpec spec);

    void uploadComposeFile(String imgrContainerID, String dockerHost, InputStream input, String appSetName);

    void uploadFile(String containerID, String dockerHost, InputStream input, String dirPath, String targetFileName);

    /**
     * Takes the same appSetName that uploadComposeFile and removeStack take, so one name
     * identifies the application set across these calls.
     */
    void deployComposeFileToSwarmMode(String imgrContainerID, String dockerHost, String managerIP, int managerPort,
            String appSetName);

    List<Container> getAllContainer(String dockerHost);

    List<Container> getAllContainer(String dockerHost, DockerQueryContainerFilter containerFilter);

    List<String> getContainerLog(String containerID, String ip, int port, int line);

    void scaleService(String imgrContainerID, String dockerHost, String managerIP, int managerPort,
            String serviceName, int scaleNum);

    void redeployThroughScale(String imgrContainerID, String dockerHost, String managerIP, int managerPort,
            String serviceName, int scaleNum);

    void redeployThroughRemoveContainer(String ip, int port, String containerID);

    void removeStack(String imgrContainerID, String dockerHost, String managerIP, int managerPort, String appSetName);

    PerformanceItem queryRealTimePerformance(String dockerHost, String containerID, MetricType type, long period);

    /**
     * The only method here that declares checked exceptions, so callers must handle IOException
     * and URISyntaxException.
     */
    boolean verifySwarmMode(String ip, int port) throws IOException, URISyntaxException;

    boolean pullImage(String ip, int port, String imageName, long timeOut);

    void updateServiceImage(String imgrContainerID, String dockerHost, String managerIP, int managerPort,
            String serviceName, String image);

    InspectContainerResponse inspectContainer(String dockerHost, String containerID);
}
