/*
 * Connects stored swarm settings to Docker operations run through PowerfulDocker. Swarm-wide
 * queries for nodes, services and tasks go to the manager ip and port that SwarmModeDao returns,
 * read again on every call. Per-container work such as logs, metrics, container listing and global
 * redeploys goes to each node's own address and the Docker port kept in SwarmModeNodeDao. Services
 * and tasks are tied to an app set through a stack namespace label built from the app set name in
 * AppSetDao. Stack changes (deploy, remove, scale, image update, file upload) run through a
 * manager container that is found by name on iMgrDockerHost.
 */
package com.torrerio.imanager.impl.components;

import com.alibaba.fastjson.JSONObject;
import com.github.dockerjava.api.model.Container;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.imanager.commontypes.ContainerDetailInfo;
import com.torrerio.imanager.commontypes.ContainerEntity;
import com.torrerio.imanager.commontypes.DockerQueryContainerFilter;
import com.torrerio.imanager.commontypes.DockerQueryNodeFilter;
import com.torrerio.imanager.commontypes.DockerQueryServiceFilter;
import com.torrerio.imanager.commontypes.DockerQueryTaskFilter;
import com.torrerio.imanager.commontypes.DockerResponseNode;
import com.torrerio.imanager.commontypes.DockerResponseNodeSpec;
import com.torrerio.imanager.commontypes.DockerResponseService;
import com.torrerio.imanager.commontypes.DockerResponseServiceSpecModeReplicated;
import com.torrerio.imanager.commontypes.DockerResponseTask;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceItem;
import com.torrerio.imanager.commontypes.SwarmModeNodeInfo;
import com.torrerio.imanager.commontypes.SwarmModeSetting;
import com.torrerio.imanager.components.DockerComponent;
import com.torrerio.imanager.dao.AppSetDao;
import com.torrerio.imanager.dao.SwarmModeDao;
import com.torrerio.imanager.dao.SwarmModeNodeDao;
import com.torrerio.imanager.docker.PowerfulDocker;
import com.torrerio.imanager.impl.resource.AppSetMisi18nResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class DockerComponentImpl implements DockerComponent {

    /**
     * Whole CPUs and whole GiB of memory for one node, both truncated toward zero; used only by
     * getMaxReplicateds.
     */
    static class NodeResource {
        public int cpus;
        public int memoryGb;
    }
    /**
     * A container id and the Docker host where it was found; findContainerByName always fills host
     * with iMgrDockerHost.
     */
    static class ContainerTarget {
        String containerId;
        String host;
    }
    /**
     * 1 << 30 = 1073741824 bytes in one GiB, used to turn the node's MemoryBytes into whole GiB.
     */
    private static final long BYTES_PER_GIB = (long) (1 << 30);
    /**
     * Docker reports CPU capacity in NanoCPUs, so 1,000,000,000 of them make one CPU.
     */
    private static final long NANOS_PER_CPU = 1000_000_000;
    private static MessageConveyor<AppSetMisi18nResource> messageConveyor = new MessageConveyor<>(AppSetMisi18nResource
            .class);
    /**
     * Used both as the desired-state filter sent to Docker and, case-insensitively, as the actual
     * task state required in getContainers.
     */
    private static final String runningState = "running";
    /**
     * Name of the manager container looked up by getManagerContainer; the setter keeps this
     * default when given a blank value.
     */
    private String imanagerName = "imanager";
    /**
     * 应用集持久化类。
     */
    protected AppSetDao appSetDao;
    private SwarmModeDao swarmModeDao;
    private SwarmModeNodeDao swarmModeNodeDao;
    private PowerfulDocker powerfulDocker;
    private String iMgrDockerHost;
    /**
     * Multipliers applied to the summed CPUs and GiB in getMaxReplicateds; at 1.0 each whole CPU
     * and each whole GiB allows one replica.
     */
    private float cpuFactor = 1.0f;
    private float memoryFactor = 1.0f;

    public void setCpuFactor(float cpuFactor) {
        this.cpuFactor = cpuFactor;
    }

    public void setMemoryFactor(float memoryFactor) {
        this.memoryFactor = memoryFactor;
    }

    public void setiMgrDockerHost(String iMgrDockerHost) {
        this.iMgrDockerHost = iMgrDockerHost;
    }

    public void setImanagerName(String imanagerName) {
        // A null, empty or whitespace-only name is ignored, so the previous name stays in effect.
        if (StringUtils.isNotBlank(imanagerName)) {
            this.imanagerName = imanagerName;
        }
    }

    public void setAppSetDao(AppSetDao appSetDao) {
        this.appSetDao = appSetDao;
    }

    public void setSwarmModeDao(SwarmModeDao swarmModeDao) {
        this.swarmModeDao = swarmModeDao;
    }

    public void setSwarmModeNodeDao(SwarmModeNodeDao swarmModeNodeDao) {
        this.swarmModeNodeDao = swarmModeNodeDao;
    }

    public void setPowerfulDocker(PowerfulDocker powerfulDocker) {
        this.powerfulDocker = powerfulDocker;
    }

    @Override
    public List<SwarmModeNodeInfo> getNodes(boolean isFilter) {
        // Lists every node; this throws IllegalStateException when no swarm setting is stored.
        List<DockerResponseNode> lists = getNodeList(null);
        List<SwarmModeNodeInfo> smnis = Lists.newArrayList();
        lists.stream().forEach(dockerResponseNode -> {
            if (isFilter) {
                // Availability and state are compared with case-sensitive equals, so only "active"
                // and "ready" pass; each kept node also costs a port lookup in toNodeInfo.
                if (dockerResponseNode.getSpec().getAvailability().equals("active") && dockerResponseNode.getStatus().getState().equals("ready")) {
                    smnis.add(toNodeInfo(dockerResponseNode));
                }
            } else {
                smnis.add(toNodeInfo(dockerResponseNode));
            }

        });
        return smnis;
    }

    @Override
    public SwarmModeNodeInfo getNode(String nodeId) {
        // getNodeById throws IllegalArgumentException when Docker returns no node for the id.
        return toNodeInfo(getNodeById(nodeId));
    }

    @Override
    public List<ContainerDetailInfo> getContainers(final String appsetId) {
        List<ContainerDetailInfo> containerDetailInfos = Lists.newArrayList();
        SwarmModeSetting swarmMode = getSwarmModeSetting();
        String ip = swarmMode.getIp();
        int port = swarmMode.getPort();
        String stackName = getAppSetName2(appsetId);
        List<String> labels = buildStackLabel(stackName);
        DockerQueryTaskFilter taskFilter = new DockerQueryTaskFilter();
        taskFilter.setLabel(labels);
        // Docker is asked only for tasks meant to run; the loop below also requires the actual
        // state to be running, so tasks that are still starting or have failed are dropped.
        taskFilter.setDesiredState(Lists.newArrayList(runningState));
        List<DockerResponseTask> tasks = powerfulDocker.getTasks(ip, port, taskFilter);
        DockerQueryServiceFilter serviceFilter = new DockerQueryServiceFilter();
        serviceFilter.setLabel(labels);
        List<DockerResponseService> services = powerfulDocker.getServices(ip, port, serviceFilter);
        final HashMap<String, List<DockerResponseTask>> serviceToTasks = Maps.newHashMap();
        tasks.forEach(dockerResponseTask -> {
            if (StringUtils.equalsIgnoreCase(runningState, dockerResponseTask.getStatus().getState())) {
                String serviceID = dockerResponseTask.getServiceID();
                // Groups running tasks by service id so each service below can find its tasks in
                // one lookup.
                if (serviceToTasks.containsKey(serviceID)) {
                    serviceToTasks.get(serviceID).add(dockerResponseTask);
                } else {
                    ArrayList<DockerResponseTask> dockerResponseTasks = Lists.newArrayList(dockerResponseTask);
                    serviceToTasks.put(serviceID, dockerResponseTasks);
                }
            }
        });
        // Read once and reused for every global service's expected count.
        List<DockerResponseNode> nodes = getNodeList(null);
        services.stream().forEach(dockerResponseService -> {
            ContainerDetailInfo containerDetailInfo = new ContainerDetailInfo();
            containerDetailInfo.name = dockerResponseService.getSpec().getName();
            containerDetailInfo.ports = dockerResponseService.getEndpoint().getPorts();
            DockerResponseServiceSpecModeReplicated replicated = dockerResponseService.getSpec().getMode()
                    .getReplicated();
            // A service with no replicated mode is reported as Global, and its expected count is
            // the total node count, including drained or down nodes; with 3 nodes it is 3.
            if (replicated != null) {
                containerDetailInfo.replicatedSum = replicated.getReplicas();
                containerDetailInfo.replicatedType = "Replicated";
            } else {
                containerDetailInfo.replicatedSum = nodes.size();
                containerDetailInfo.replicatedType = "Global";
            }
            ArrayList<String> nodeIps = Lists.newArrayList();
            // A service with no running task keeps the default replicatedCount and isRunning and
            // gets an empty nodeIps list.
            List<DockerResponseTask> dockerResponseTasks = serviceToTasks.get(dockerResponseService.getId());
            if (CollectionUtils.isNotEmpty(dockerResponseTasks)) {
                containerDetailInfo.replicatedCount = dockerResponseTasks.size();
                dockerResponseTasks.stream().forEach(dockerResponseTask -> {
                    String nodeId = dockerResponseTask.getNodeID();
                    // Each task triggers its own node query; several tasks on one node add the
                    // same address more than once.
                    DockerResponseNode dockerResponseNode = getNodeById(nodeId);
                    String addr = dockerResponseNode.getStatus().getAddr();
                    nodeIps.add(addr);
                    // Every task in the map already passed the running check, so isRunning becomes
                    // true whenever the service has at least one task.
                    if (StringUtils.equalsIgnoreCase(dockerResponseTask.getStatus().getState(), runningState)) {
                        containerDetailInfo.isRunning = true;
                    }
                });
            }
            containerDetailInfo.nodeIps = nodeIps;
            containerDetailInfos.add(containerDetailInfo);
        });
        return containerDetailInfos;

    }

    @Override
    public int getReplicatedSum(final String appSetId, final String serviceName) {
        SwarmModeSetting swarmMode = getSwarmModeSetting();
        String ip = swarmMode.getIp();
        int port = swarmMode.getPort();
        List<String> serviceNames = Lists.newArrayList(serviceName);
        DockerQueryServiceFilter filter = new DockerQueryServiceFilter();
        filter.setName(serviceNames);
        // The first service returned is used; the result is its replica count, the node count for
        // a global service, or -1 when no service matches.
        List<DockerResponseService> services = powerfulDocker.getServices(ip, port, filter);
        List<DockerResponseNode> nodes = getNodeList(null);
        if (services.size() > 0) {
            DockerResponseServiceSpecModeReplicated replicated = services.get(0).getSpec().getMode().getReplicated();
            if (replicated != null) {
                return replicated.getReplicas();
            } else {
                return nodes.size();
            }
        } else {
            return -1;
        }
    }

    @Override
    public List<ContainerEntity> getContainerEntityList(String appsetId) {
        // A null service name skips the name filter in findContainerEntities, so every service in
        // the stack is included.
        return findContainerEntities(appsetId, null);
    }

    @Override
    public List<ContainerEntity> getContainerEntityList(String appsetId, String serviceName) {
        return findContainerEntities(appsetId, serviceName);
    }

    @Override
    public PerformanceItem queryRealTimePerformance(ContainerEntity container, MetricType metricType, long period) {
        String containerId = container.getId();
        DockerResponseNode node = getNodeById(container.getNodeId());
        String dockerHost = buildDockerUrl(node.getStatus().getAddr(), getNodeDockerPort(node.getId()));
        return powerfulDocker.queryRealTimePerformance(dockerHost, containerId, metricType, period);

    }

    @Override
    public JSONObject getContainerLog(String appSetId, String serviceName, int line) {
        List<ContainerEntity> containerEntities = findContainerEntities(appSetId, serviceName);
        JSONObject logs = new JSONObject();
        List<String> logList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(containerEntities)) {
            // Spreads the requested lines over the containers; for line = 10 and 3 containers
            // eachLog is 3 and left is 1, so they supply 4, 3 and 3 lines. With fewer lines than
            // containers, some containers are asked for 0.
            int eachLog = line / containerEntities.size();
            int left = line % containerEntities.size();
            // the first "left" containers each contribute one extra line
            int[] index = {0};
            // index is a one-element array because the lambda cannot reassign a local variable,
            // yet it must count containers in order.
            containerEntities.stream().forEach(containerEntity -> {
                int needLine = eachLog;
                if (index[0] < left) {
                    needLine = eachLog + 1;
                }
                index[0]++;
                DockerResponseNode node = getNodeById(containerEntity.getNodeId());
                List<String> containerLogs = powerfulDocker.getContainerLog(containerEntity.getId(), node.getStatus().getAddr(), getNodeDockerPort(node.getId()), needLine);
                logList.addAll(containerLogs);
            });
        }
        // The "logs" key is always present, holding an empty list when the app set has no matching
        // containers.
        logs.put("logs", logList);
        return logs;
    }

    @Override
    public void updateLabels(String nodeId, Map<String, String> labels) {
        SwarmModeSetting swarmMode = getSwarmModeSetting();
        DockerResponseNode nodeById = getNodeById(nodeId);
        DockerResponseNodeSpec spec = nodeById.getSpec();
        // The given map replaces the node's label set as a whole, so any label left out of it is
        // dropped.
        spec.setLabels(labels);
        // The version index just read goes with the update, because Docker's node update requires
        // the node's current version.
        powerfulDocker.updateNodeLabels(swarmMode.getIp(), swarmMode.getPort(), nodeId, nodeById.getVersion().getIndex(), spec);

    }

    @Override
    public void deleteAppSet(String appSetId) {
        SwarmModeSetting swarmMode = getSwarmModeSetting();
        String appSetName = getAppSetName2(appSetId);
        // getManagerContainer throws NullPointerException when no manager container is found,
        // before any removal is attempted.
        ContainerTarget manager = getManagerContainer();
        powerfulDocker.removeStack(manager.containerId, manager.host, swarmMode.getIp(), swarmMode.getPort(), appSetName);
    }

    @Override
    public void scaleContainer(String appSetId, String serviceName, int replicateds) {
        int maxReplicateds = getMaxReplicateds();
        // A count above the cluster capacity from getMaxReplicateds throws
        // IllegalArgumentException and nothing is scaled.
        Preconditions.checkArgument(replicateds <= maxReplicateds, "The maximum can only be set to " + maxReplicateds);
        SwarmModeSetting swarmMode = getSwarmModeSetting();
        ContainerTarget manager = getManagerContainer();
        powerfulDocker.scaleService(manager.containerId, manager.host, swarmMode.getIp(), swarmMode.getPort(), serviceName, replicateds);
    }

    @Override
    public void redeploy(String appSetId, String serviceName) {
        List<ContainerDetailInfo> containers = getContainers(appSetId);
        Predicate<ContainerDetailInfo> containerDetailInfoPredicate = containerDetailInfo -> StringUtils.equals(serviceName, containerDetailInfo.name);
        // Service names are matched exactly against the app set's services, and only the first
        // match is used; with no match the method does nothing.
        List<ContainerDetailInfo> deployedContainers = containers.stream().filter(containerDetailInfoPredicate).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(deployedContainers)) {
            ContainerDetailInfo deployedContainer = deployedContainers.get(0);
            // A replicated service is redeployed by scaling to its configured replica count; a
            // global one has each of its containers removed on its own node.
            if (StringUtils.equals(deployedContainer.replicatedType, "Replicated")) {
                SwarmModeSetting swarmMode = getSwarmModeSetting();
                ContainerTarget manager = getManagerContainer();
                powerfulDocker.redeployThroughScale(manager.containerId, manager.host, swarmMode.getIp(), swarmMode.getPort(), serviceName, deployedContainer.replicatedSum);
            } else {
                List<ContainerEntity> containerEntities = findContainerEntities(appSetId, serviceName);
                containerEntities.stream().forEach(containerEntity -> {
                    DockerResponseNode node = getNodeById(containerEntity.getNodeId());
                    powerfulDocker.redeployThroughRemoveContainer(node.getStatus().getAddr(), getNodeDockerPort(node.getId()), containerEntity.getId());
                });

            }
        }
    }

    @Override
    public List<Container> getAllContainer() {
        List<Container> containers = Lists.newArrayList();
        List<DockerResponseNode> nodeList = getNodeList(null);
        // Each node is queried directly on its own Docker port, one call per node, and all results
        // go into one list.
        nodeList.stream().forEach(dockerResponseNode -> {
            String addr = dockerResponseNode.getStatus().getAddr();
            String dockerUrl = buildDockerUrl(addr, getNodeDockerPort(dockerResponseNode.getId()));
            List<Container> curNodeContainers = powerfulDocker.getAllContainer(dockerUrl);
            containers.addAll(curNodeContainers);
        });
        return containers;
    }

    @Override
    public void create(String compose, String stackName) {
        ContainerTarget manager = getManagerContainer();
        SwarmModeSetting swarmMode = getSwarmModeSetting();
        // The compose text is encoded as UTF-8. It must be uploaded before the deploy call, which
        // receives only the stack name.
        InputStream inputStream = IOUtils.toInputStream(compose, Charset.forName("UTF-8"));
        powerfulDocker.uploadComposeFile(manager.containerId, manager.host, inputStream, stackName);
        powerfulDocker.deployComposeFileToSwarmMode(manager.containerId, manager.host, swarmMode.getIp(), swarmMode.getPort(), stackName);

    }

    @Override
    public void uploadFile(InputStream inputStream, String tarDir, String tarBallName) {
        ContainerTarget manager = getManagerContainer();
        powerfulDocker.uploadFile(manager.containerId, manager.host, inputStream, tarDir, tarBallName);
    }

    @Override
    public void verifySwarmMode(SwarmModeSetting swarmMode) {
        try {
            // A false result and the checked exceptions both become IllegalArgumentException; for
            // the exceptions only the message is kept.
            Preconditions.checkArgument(powerfulDocker.verifySwarmMode(swarmMode.getIp(), swarmMode.getPort()), "Swarm mode information incorrect.");
        } catch (IOException | URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public void verifyNodePort(String id, int port) {
        try {
            // The port being checked is the one passed in, not the port stored for the node.
            DockerResponseNode nodeById = getNodeById(id);
            Preconditions.checkArgument(powerfulDocker.getVersion(nodeById.getStatus().getAddr(), port) != null, "Swarm node information incorrect.");
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private String buildDockerUrl(String addr, int port) {
        return "tcp://" + addr + ":" + port;
    }

    private int getNodeDockerPort(String nodeId) {
        String port = swarmModeNodeDao.getPort(nodeId);
        // Falls back to 2375 when no port is stored or it is empty; a stored value that is not a
        // number throws NumberFormatException.
        int dockerPort = 2375;
        if (StringUtils.isNotEmpty(port)) {
            dockerPort = Integer.valueOf(port);
        }
        return dockerPort;
    }

    /**
     * Finds the stack's services, narrowed to serviceName when it is not blank, then the tasks
     * meant to run for those service ids. Unlike getContainers, the actual task state is not
     * checked here.
     */
    private List<ContainerEntity> findContainerEntities(final String appsetId, final String serviceName) {
        SwarmModeSetting swarmMode = getSwarmModeSetting();
        String ip = swarmMode.getIp();
        int port = swarmMode.getPort();
        String stackName = getAppSetName2(appsetId);
        List<ContainerEntity> containerEntities = Lists.newArrayList();
        DockerQueryServiceFilter serviceFilter = new DockerQueryServiceFilter();
        List<String> label = buildStackLabel(stackName);
        serviceFilter.setLabel(label);
        if (StringUtils.isNotBlank(serviceName)) {
            serviceFilter.setName(Lists.newArrayList(serviceName));
        }
        List<DockerResponseService> services = powerfulDocker.getServices(ip, port, serviceFilter);
        ArrayList<String> serviceIds = Lists.newArrayList();
        HashMap<String, DockerResponseService> idToService = Maps.newHashMap();
        services.forEach(dockerResponseService -> {
            serviceIds.add(dockerResponseService.getId());
            idToService.put(dockerResponseService.getId(), dockerResponseService);
        });
        DockerQueryTaskFilter taskFilter = new DockerQueryTaskFilter();
        taskFilter.setLabel(label);
        taskFilter.setDesiredState(Lists.newArrayList(runningState));
        // Limiting tasks to these service ids lets the idToService lookup below find a service for
        // each task.
        taskFilter.setService(serviceIds);
        List<DockerResponseTask> tasks = powerfulDocker.getTasks(ip, port, taskFilter);
        tasks.stream().forEach(dockerResponseTask -> {
            ContainerEntity containerEntity = new ContainerEntity();
            containerEntity.setId(dockerResponseTask.getStatus().getContainerStatus().getContainerID());
            containerEntity.setName(idToService.get(dockerResponseTask.getServiceID()).getSpec().getName());
            containerEntity.setNodeId(dockerResponseTask.getNodeID());
            containerEntities.add(containerEntity);
        });
        return containerEntities;

    }

    private ContainerTarget getManagerContainer() {
        ContainerTarget containerTarget = findContainerByName(imanagerName);
        // Preconditions.checkNotNull throws NullPointerException with this message when no
        // container matched.
        Preconditions.checkNotNull(containerTarget, "The container named " + imanagerName + " does not exist!");
        return containerTarget;

    }

    private ContainerTarget findContainerByName(String name) {
        DockerQueryContainerFilter filter = new DockerQueryContainerFilter();
        filter.setName(Lists.newArrayList(name));
        // Containers are filtered on iMgrDockerHost by name and by the compose service label that
        // carries the same name.
        String composeServiceLabel = "com.docker.compose.service=" + name;
        filter.setLabel(Lists.newArrayList(composeServiceLabel));
        List<ContainerTarget> containerTargets = Lists.newArrayList();
        List<Container> allContainers = powerfulDocker.getAllContainer(iMgrDockerHost, filter);
        if (CollectionUtils.isNotEmpty(allContainers)) {
            allContainers.stream().forEach(container -> {
                // StringUtils.join adds no separator, so only a container whose sole name is "/"
                // followed by the name matches; for "imanager" that is "/imanager".
                if (StringUtils.equals(StringUtils.join(container.getNames()), "/" + name)) {
                    ContainerTarget containerTarget = new ContainerTarget();
                    containerTarget.containerId = container.getId();
                    containerTarget.host = iMgrDockerHost;
                    containerTargets.add(containerTarget);
                }
            });
        }
        // The first exact match is returned, or null when none is found.
        if (CollectionUtils.isNotEmpty(containerTargets)) {
            return containerTargets.get(0);
        } else {
            return null;
        }
    }


    private List<String> buildStackLabel(final String stackName) {
        // For stack "shop" the label is "com.docker.stack.namespace=shop".
        String label = "com.docker.stack.namespace=" + stackName;
        return Lists.newArrayList(label);
    }

    private String getAppSetName2(String appsetId) {
        // The app set must exist, since its name is read directly from the returned record.
        return appSetDao.selectAppSetById(appsetId).getAppSetName();
    }

    private SwarmModeSetting getSwarmModeSetting() {
        // Read from the DAO on every call; getNodeList is the only caller that checks the result
        // for null.
        SwarmModeSetting swarmModeSetting = swarmModeDao.selectSwarmModeInfo();
        return swarmModeSetting;
    }

    private List<DockerResponseNode> getNodeList(String nodeId) {
        SwarmModeSetting swarmMode = getSwarmModeSetting();
        if (swarmMode == null) {
            throw new IllegalStateException("please import swarm mode");
        }
        // A non-blank id asks Docker for just that node; a null or blank id lists every node.
        if (StringUtils.isNotBlank(nodeId)) {
            DockerQueryNodeFilter dockerQueryNodeFilter = new DockerQueryNodeFilter();
            dockerQueryNodeFilter.setId(Lists.newArrayList(nodeId));
            return powerfulDocker.getNodes(swarmMode.getIp(), swarmMode.getPort(), dockerQueryNodeFilter);
        } else {
            return powerfulDocker.getNodes(swarmMode.getIp(), swarmMode.getPort());
        }
    }

    private DockerResponseNode getNodeById(String nodeId) {
        List<DockerResponseNode> nodeList = getNodeList(nodeId);
        // Throws IllegalArgumentException naming the id when the list is empty; otherwise the
        // first node is returned.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(nodeList), "The node with id " + nodeId + " does not exist.");
        if (CollectionUtils.isNotEmpty(nodeList)) {
            return nodeList.get(0);
        } else {
            return new DockerResponseNode();
        }
    }

    private SwarmModeNodeInfo toNodeInfo(DockerResponseNode dockerResponseNode) {
        SwarmModeNodeInfo swarmModeNodeInfo = new SwarmModeNodeInfo();
        swarmModeNodeInfo.setId(dockerResponseNode.getId());
        swarmModeNodeInfo.setIp(dockerResponseNode.getStatus().getAddr());
        swarmModeNodeInfo.setHostname(dockerResponseNode.getDescription().getHostname());
        swarmModeNodeInfo.setLabels(dockerResponseNode.getSpec().getLabels());
        // The port comes from SwarmModeNodeDao, or the 2375 default, not from Docker.
        swarmModeNodeInfo.setPort(getNodeDockerPort(swarmModeNodeInfo.getId()));
        swarmModeNodeInfo.setStatus(dockerResponseNode.getStatus().getState());
        return swarmModeNodeInfo;
    }

    @Override
    public boolean pullImage(final String ip, final int port, final String imageName, final long timeout) {
        return powerfulDocker.pullImage(ip, port, imageName, timeout);
    }

    @Override
    public void verifyNodeConn(final String id, final int port) {
        DockerResponseNode dockerResponseNode = getNodeById(id);
        String ip = dockerResponseNode.getStatus().getAddr();
        // Built only for the error message below.
        String url = ip + ":" + port;
        try {
            // A null version or any exception raised inside the try becomes IllegalStateException
            // with the localized port error for ip:port, while an unknown node id from the lookup
            // above still surfaces as IllegalArgumentException.
            Preconditions.checkArgument(powerfulDocker.getVersion(dockerResponseNode.getStatus().getAddr(), port) != null, messageConveyor.format(AppSetMisi18nResource.DOCKER_PORT_ERROR, url));
        } catch (Exception e) {
            throw new IllegalStateException(messageConveyor.format(AppSetMisi18nResource.DOCKER_PORT_ERROR, url));
        }
    }

    @Override
    public List<DockerResponseService> getAllService() {
        SwarmModeSetting swarmMode = getSwarmModeSetting();
        // Lists every service in the swarm, with no stack label filter.
        List<DockerResponseService> services = powerfulDocker.getServices(swarmMode.getIp(), swarmMode.getPort());
        return services;
    }

    @Override
    public int getMaxReplicateds() {
        List<DockerResponseNode> nodes = getNodeList(null);
        List<NodeResource> nodeResources = Lists.newArrayList();
        nodes.stream().forEach(dockerResponseNode -> {
            NodeResource nodeResource = new NodeResource();
            Map<String, String> resources = dockerResponseNode.getDescription().getResources();
            String nanoCPUs = resources.get("NanoCPUs");
            String memoryBytes = resources.get("MemoryBytes");
            // Both NanoCPUs and MemoryBytes must be present in the node resources, because
            // Double.valueOf fails on a missing entry. Values are truncated per node, so 2.5 CPUs
            // count as 2.
            nodeResource.cpus = (int) (Double.valueOf(nanoCPUs) / NANOS_PER_CPU);
            nodeResource.memoryGb = (int) (Double.valueOf(memoryBytes) / BYTES_PER_GIB);
            nodeResources.add(nodeResource);

        });
        int totalCpus = 0;
        int totalMemory = 0;
        for (NodeResource nodeResource : nodeResources) {
            totalCpus += nodeResource.cpus;
            totalMemory += nodeResource.memoryGb;
        }
        // Capacity is the smaller of scaled CPUs and scaled GiB. For two nodes with 4 CPUs and 8
        // GiB each, the totals are 8 and 16, so the result is 8 at factor 1.0, or min(8, 4) = 4
        // when memoryFactor is 0.25.
        return Math.min((int) (totalCpus * cpuFactor), (int) (totalMemory * memoryFactor));
    }

    @Override
    public void updateServiceImage(String appsetId, String serviceName, String image) {
        SwarmModeSetting swarmModeSetting = getSwarmModeSetting();
        ContainerTarget manager = getManagerContainer();
        // The image change runs through the manager container against the stored swarm endpoint.
        powerfulDocker.updateServiceImage(manager.containerId, manager.host, swarmModeSetting.getIp(), swarmModeSetting.getPort(), serviceName, image);

    }
}
