/*
 * Grows and shrinks the node count of a load-balanced location on a vSphere platform. increment
 * clones a running node's VM onto a locked IP and registers the result as a node, a real-time
 * monitor target, a service app and an Nginx upstream server; decrement removes one tracked
 * running node and undoes those registrations. processingLocationIdSet marks locations with a
 * scale step in flight so other calls for the same location skip. After a successful increment the
 * mark stays until the VM monitor's running callback reaches handleVmRunning, which also clears
 * the ids held in caresSet and processingVmMap. Failed increments are undone by RollbackAction
 * objects run in reverse order.
 */
package com.torrerio.imanager.impl;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.api.GeneralGroupNodeController;
import com.torrerio.icloud.api.Monitor;
import com.torrerio.icloud.api.Network;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.api.VmCreator;
import com.torrerio.icloud.api.VmMonitor;
import com.torrerio.icloud.commontypes.AddNodeInfoEntity;
import com.torrerio.icloud.commontypes.CreateVMResponse;
import com.torrerio.icloud.commontypes.HostInfo;
import com.torrerio.icloud.commontypes.IPInfo;
import com.torrerio.icloud.commontypes.IPStatus;
import com.torrerio.icloud.commontypes.InternalId;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.MonitorEntity;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.PlatformType;
import com.torrerio.icloud.commontypes.ProductInfo;
import com.torrerio.icloud.commontypes.ProductStatus;
import com.torrerio.icloud.commontypes.QueryHostsRequest;
import com.torrerio.icloud.commontypes.ResourceRequired;
import com.torrerio.icloud.commontypes.ResourceUsage;
import com.torrerio.icloud.commontypes.ResourceUsageType;
import com.torrerio.icloud.commontypes.TemplateInfo;
import com.torrerio.icloud.commontypes.VMInfo;
import com.torrerio.icloud.commontypes.VMSetting;
import com.torrerio.icloud.commontypes.VirtualTaskInfo;
import com.torrerio.icloud.components.VirtualizationComponent;
import com.torrerio.icloud.dao.GeneralGroupNodeControllerDao;
import com.torrerio.icloud.util.serializable.SMap;
import com.torrerio.icloud.util.serializable.SSet;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;
import com.torrerio.imanager.commontypes.NginxLocationEntity;
import com.torrerio.imanager.commontypes.NginxServerEntity;
import com.torrerio.imanager.components.NginxAgentComponent;
import com.torrerio.imanager.components.NodeComponent;
import com.torrerio.imanager.components.ServiceComponent;
import com.torrerio.imanager.dao.AppNodeDao;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.imanager.utils.IPUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public class GeneralGroupNodeControllerImpl implements GeneralGroupNodeController {

    private static MessageConveyor<ComponentsImplResource> messages = new MessageConveyor<ComponentsImplResource>(ComponentsImplResource.class);

    private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messages);

    private static LocLogger logger = loggerFactory.getLocLogger(GeneralGroupNodeControllerImpl.class);

    private Node node;

    private NodeComponent nodeComponent;

    private VmCreator vmCreator;

    private Network network;

    private NginxAgentComponent nginxAgentComponent;

    /**
     * Returned by getVmIpReachableListener; its callback does nothing, so only the running event
     * drives state here.
     */
    private VmMonitor.VmIpReachableListener ipReachableListener = new NoOpIpReachableListener();

    /**
     * Bridges the VmMonitor running event to handleVmRunning; the setter can replace it.
     */
    private VmMonitor.VmRunningListener runningListener = new RunningStateListener();

    /**
     * Maps the condition id passed to createVM to the data handleVmRunning needs to start the node
     * and release the location.
     */
    private SMap<InternalId, ProcessingEntity> processingVmMap;

    /**
     * Holds the condition and task ids of VMs still being tracked; a running event for a condition
     * id not in this set is ignored.
     */
    private SSet<InternalId> caresSet;

    /**
     * Locations with an increment or decrement in progress.
     */
    private SSet<String> processingLocationIdSet;

    private Virtualization virtualization;

    private VirtualizationComponent virtualizationComponent;

    private GeneralGroupNodeControllerDao controllerDao;

    private Monitor monitor;

    private ServiceComponent serviceComponent;

    private AppNodeDao appNodeDao;

    private VmManagementFactory vmManagementFactory;

    private VmMonitor vmMonitor;

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }



    @Override
    public void increment(String locationId, int maxCreateCount, TemplateInfo templateInfo, NodeInfo nodeInfo, Set<String> allUuids) {
        // Returns silently on null template or node info, a platform other than vSphere, a busy
        // location, or a source VM that cannot be found.
        if (templateInfo == null || nodeInfo == null) {
            return ;
        }
        if (!PlatformType.VSPHERE.equals(this.virtualizationComponent.getPlatformType())) {
            return ;
        }
        if (processingLocationIdSet.contains(locationId)) {
            return ;
        }

        // The source VM supplies the physical machine the new VM is placed on, when it names one.
        VMInfo vmInfo = virtualization.queryVM(nodeInfo.uuid);
        if (vmInfo == null) {
            return;
        }
        // Fresh ids for this attempt; they key caresSet and processingVmMap and are handed to
        // createVM.
        InternalId conditionId = new InternalId();
        InternalId taskId = new InternalId();

        VMSetting vmSetting = new VMSetting();
        VirtualTaskInfo taskinfo = null;
        // Each step that acquires something appends its undo here, so the list order must follow
        // the acquisition order.
        List<RollbackAction> rollbackActions = Lists.newLinkedList();
        try {
            // The contains check above is only a fast exit; if another call marked the location in
            // between, add returns false, nothing is done and the empty list leaves finally idle.
            if (processingLocationIdSet.add(locationId)) {
                rollbackActions.add(new ProcessingLocationRollback(locationId));
                // 1. allUuids中没有但controllerDao中有的，直接decrement掉
                List<String> uuids = controllerDao.getNodeIds(locationId);
                // Reconciles before counting: each stored id missing from allUuids is removed with
                // one decrement, e.g. stored a, b, c with allUuids a, c removes b and lowers the
                // count once.
                for (String uuid : uuids) {
                    if (!allUuids.contains(uuid)) {
                        controllerDao.remove(locationId, uuid);
                        controllerDao.decrement(locationId);
                    }
                }
                // 2。 增加nodeCount
                boolean b = controllerDao.increment(locationId, maxCreateCount);
                // When the dao refuses the increment for maxCreateCount, only the location mark is
                // undone.
                if (!b) {
                    return ;
                }
                // Added only after the increment succeeds, so the count is never lowered for a
                // rise that did not happen.
                rollbackActions.add(new NodeDecrementRollback(locationId));

                // 3. 获取IP
                IPInfo ipInfo = Iterables.getFirst(network.lockAvailableIPs(1), null);
                if (ipInfo == null) {
                    return ;
                }
                // Undo sets the IP back to NON_ASSIGNED.
                rollbackActions.add(new IpReleaseRollback(ipInfo.ip));
                // 4. 开虚拟机
                String appStorePassword = UUID.randomUUID().toString();
                ProcessingEntity entity = new ProcessingEntity();
                entity.locationId = locationId;
                entity.taskId = taskId;
                entity.vmId = conditionId;
                entity.password = appStorePassword;
                // Marks both ids as tracked before createVM; isStale checks conditionId against
                // this set.
                caresSet.add(conditionId);
                caresSet.add(taskId);

                vmSetting.gateway = ipInfo.gateway;
                vmSetting.ip = ipInfo.ip;
                vmSetting.netmask = ipInfo.netmask;
                vmSetting.password = appStorePassword;
                // Uses the source VM's machine when not blank, otherwise the host chosen by
                // pickMostFreeHost.
                vmSetting.physicalMachineName = resolveHostUuid(vmInfo.physicalMachineName);
                // Resources mirror the source node's CPU, disk, memory and spec, plus one IP.
                ResourceRequired required = new ResourceRequired();
                required.requiredCPU = nodeInfo.cpu;
                required.requiredDisk = nodeInfo.disk;
                required.requiredMEM = nodeInfo.memory;
                required.requiredIP = 1;
                required.specName = nodeInfo.nodeSpec;

                CreateVMResponse response = vmCreator.createVM(conditionId, taskId, templateInfo, vmSetting, required);

                logger.info(messages.format(ComponentsImplResource.INCREMENT_VM), vmSetting.hostName);
                // An unsuccessful response adds no action, so finally releases the IP, count and
                // mark.
                if (response.getSuccess()) {
                    taskinfo = response.getResult();
                    controllerDao.addNode(locationId, taskinfo.vmUUID);

                    // The clone becomes a single CREATING node carrying the new VM's uuid, IP and
                    // password, with timestamps set to now.
                    NodeInfo newNodeInfo = nodeInfo.clone();
                    newNodeInfo.nodeName = vmSetting.vmName;
                    newNodeInfo.hireDays = 0;
                    newNodeInfo.nodeCount = 1;
                    newNodeInfo.nodeStatus = NodeStatus.CREATING;
                    newNodeInfo.uuid = taskinfo.vmUUID;
                    newNodeInfo.password = vmSetting.password;
                    newNodeInfo.hostName = vmSetting.hostName;
                    newNodeInfo.description = templateInfo.relatedInfo.description;
                    newNodeInfo.createTime = System.currentTimeMillis();
                    newNodeInfo.updateTime = System.currentTimeMillis();
                    newNodeInfo.ip = ipInfo.ip;
                    List<ProductInfo> newProductInfos = Lists.newLinkedList();
                    for (ProductInfo productInfo : nodeInfo.productInfos) {
                        ProductInfo tmp = productInfo.clone();
                        String oldIp = nodeInfo.ip;
                        tmp.address = StringUtils.replace(tmp.address, oldIp, ipInfo.ip);
                        tmp.productStatus = ProductStatus.CREATING;
                        newProductInfos.add(tmp);
                    }

                    newNodeInfo.productInfos = newProductInfos;
                    int nodeId = node.addNode(newNodeInfo);
                    // A node id of 0 is treated as a failed add; cancelling the VM task is
                    // appended last, so it runs first in finally.
                    if (nodeId==0) {
                        // 回滚 创建虚拟机
                        rollbackActions.add(new RollbackAction() {
                            @Override
                            void rollback() {
                                virtualization.cancelTask(response.getResult().taskUUID);
                            }
                        });
                    } else {
                        // 成功创建虚拟机
                        rollbackActions.clear();
                        // The list was just cleared, so finally undoes nothing: the mark, ids,
                        // count and IP stay held, and handleVmRunning later releases the mark and
                        // ids.
                        entity.nodeId = String.valueOf(nodeId);
                        // Stored only on success; handleVmRunning removes it by condition id to
                        // find the node to start.
                        processingVmMap.put(conditionId, entity);
                        //增加实时监控
                        MonitorEntity monitorEntity = new MonitorEntity();
                        // The monitor is keyed by the new node id and watches the new VM's uuid.
                        monitorEntity.id = String.valueOf(nodeId);
                        monitorEntity.uuids = new String[]{taskinfo.vmUUID};
                        monitor.addNodeRealTimeMonitor(monitorEntity);
                        //注册到微服务
                        NodeInfo nodeInfoDB = node.getNodeById(null, String.valueOf(nodeId));
                        // Registers the stored node as an app: type iPortal when resourceType is
                        // PORTAL, otherwise iServer, with the lowercase operating system name.
                        AppMonitoringInfo appMonitoringInfo = new AppMonitoringInfo();
                        appMonitoringInfo.name = nodeInfoDB.hostName;
                        appMonitoringInfo.type = StringUtils.equals("PORTAL", nodeInfoDB.resourceType) ? "iPortal" : "iServer";
                        appMonitoringInfo.system = nodeInfoDB.operatingSystem.name().toLowerCase();
                        MethodResult methodResult = serviceComponent.insertApp(appMonitoringInfo, nodeInfoDB.userName);

                        // Takes the IP from the first product's address, so at least one product
                        // is needed; in Docker mode the container IP is used instead.
                        String ip = IPUtil.getIP(nodeInfoDB.productInfos.get(0).address);
                        if (vmManagementFactory.isDocker()) {
                            ip = vmManagementFactory.getClientForImanager().getContainerIp(nodeInfoDB.uuid);
                        }
                        serviceComponent.updateAppAddress(methodResult.resultId, nodeInfoDB.productInfos.get(0).address, ip);
                        // Links the app id to the node id; decrement reads this link back.
                        appNodeDao.insertAppNode(methodResult.resultId, String.valueOf(nodeInfoDB.id));

                        NginxLocationEntity nginxLocationEntity = nginxAgentComponent.getNginxLocationEntity(entity.locationId, null);
                        NginxServerEntity nginxServerEntity = new NginxServerEntity();
                        // The new app joins the location's upstream list with weight 1 and the
                        // Nginx config is pushed.
                        nginxServerEntity.productId = Integer.valueOf(methodResult.resultId);
                        nginxServerEntity.weight = "1";
                        nginxLocationEntity.serverEntities.add(nginxServerEntity);
                        nginxAgentComponent.updateServersAndNginxConf(nginxLocationEntity);
                    }
                }
            }
        } catch (IOException ignore) {
            // 清理在finally中进行
        } finally {
            // Runs after a failure or early return; runtime exceptions also reach here before
            // propagating. Tracked ids go first, then actions run newest first, e.g. cancel task,
            // release IP, lower count, clear mark.
            if (!rollbackActions.isEmpty()) { // 需要清理
                // 清理哪些care的属性
                processingVmMap.remove(conditionId);
                caresSet.remove(conditionId);
                caresSet.remove(taskId);
                Collections.reverse(rollbackActions);
                for (RollbackAction a : rollbackActions) {
                    a.rollback();
                }
            }
        }
    }

    /**
     * Blank or null names fall back to a host picked by memory usage.
     */
    private String resolveHostUuid(String hostUuid) {
        if (StringUtils.isNotBlank(hostUuid))
            return hostUuid;
        return pickMostFreeHost();
    }

    /**
     * Queries all hosts, then each host's usage with pageSize -1 and the host uuid as name,
     * keeping its first Memory entry; hosts without one are skipped.
     */
    private String pickMostFreeHost() {
        Page<HostInfo> hostInfoPage = virtualization.queryHosts(null);
        List<HostMemoryUsage> hostMemoryUsageList = Lists.newArrayList();
        for (HostInfo hostInfo : hostInfoPage.getList()) {
            QueryHostsRequest queryHostsRequest = new QueryHostsRequest();
            queryHostsRequest.pageSize = -1;
            queryHostsRequest.name = hostInfo.uuid;
            List<ResourceUsage> hostResourceUsage = virtualization.queryHostResourceUsage(queryHostsRequest);
            for (ResourceUsage usage : hostResourceUsage) {
                if (ResourceUsageType.Memory.equals(usage.type)) {
                    HostMemoryUsage hostMemoryUsage = new HostMemoryUsage();
                    hostMemoryUsage.hostUuid = hostInfo.uuid;
                    hostMemoryUsage.resourceUsage = usage;
                    hostMemoryUsageList.add(hostMemoryUsage);
                    break;
                }
            }
        }
        // Sorts descending by last, e.g. 30, 70, 50 becomes 70, 50, 30 and the 70 host is
        // returned; an empty list makes get(0) throw IndexOutOfBoundsException.
        Collections.sort(hostMemoryUsageList, new Comparator<HostMemoryUsage>() {
            @Override
            public int compare(HostMemoryUsage o1, HostMemoryUsage o2) {
                return o1.resourceUsage.last < o2.resourceUsage.last ? 1 : o1.resourceUsage.last > o2.resourceUsage.last ? -1 : 0;
            }
        });
        return hostMemoryUsageList.get(0).hostUuid;
    }

    /**
     * Pairs a host uuid with its memory usage entry so the list can be sorted.
     */
    private static class HostMemoryUsage {
        String hostUuid;
        ResourceUsage resourceUsage;

    }

    @Override
    public boolean decrement(String locationId, List<NodeInfo> runningLists) {
        // A busy location returns true without changing anything.
        if (processingLocationIdSet.contains(locationId)) {
            return true;
        }

        // false means no tracked node could be removed: either none are stored or none of
        // runningLists is among them.
        List<String> nodeIds = controllerDao.getNodeIds(locationId);
        if (CollectionUtils.isEmpty(nodeIds)) {
            return false;
        }

        NodeInfo nodeInfo = null;

        Set<String> ssetIds = Sets.newHashSet(nodeIds);
        // Picks the first running node whose uuid is tracked for this location.
        for (NodeInfo runingNode : runningLists) {
            if(!ssetIds.contains(runingNode.uuid)){
                continue;
            }
            nodeInfo = runingNode;
            break;
        }
        if (nodeInfo == null) {
            return false;
        }

        // Lost the race with another call for the location; reported as true like the busy check
        // above.
        if (!processingLocationIdSet.add(locationId)) {
            return true;
        }
        try {
            // The removal and decrement mirror the reconciliation in increment.
            controllerDao.remove(locationId, nodeInfo.uuid);

            controllerDao.decrement(locationId);
            //获取负载均衡
            NginxLocationEntity nginxLocationEntity = nginxAgentComponent.getNginxLocationEntity(locationId,null);

            //去掉负载均衡中即将删除的服务地址
            List<NginxServerEntity> nginxServerEntities = Lists.newLinkedList(nginxLocationEntity.serverEntities);
            // Iterates the original list while removing from a copy; only the first server whose
            // product id equals the node's app id is dropped.
            for (NginxServerEntity nginxServerEntity : nginxLocationEntity.serverEntities) {
                if(Integer.valueOf(appNodeDao.getAppid(String.valueOf(nodeInfo.id))) == nginxServerEntity.productId){
                    nginxServerEntities.remove(nginxServerEntity);
                    break;
                }
            }

            nginxLocationEntity.serverEntities = nginxServerEntities;
            nginxAgentComponent.updateServersAndNginxConf(nginxLocationEntity);
            //负载均衡删除结束

            nodeComponent.delete(new String[]{String.valueOf(nodeInfo.id)});
            // Logs the removal after the node is deleted.
            logger.info(messages.format(ComponentsImplResource.DECREMENT_VM, nodeInfo.hostName));

            // 注销微服务的信息
            String appid = appNodeDao.getAppid(String.valueOf(nodeInfo.id));
            // The app id read from appNodeDao is removed from both the service registry and the
            // app-node link.
            serviceComponent.removeApp(new String[]{appid});
            appNodeDao.deleteAppNode(new String[]{appid});

            return true;
        } catch (IOException e) {
            // An IOException reports false; finally still clears the mark.
            return false;
        } finally {
            // Unlike increment, the mark is always cleared here, on success or failure.
            processingLocationIdSet.remove(locationId);
        }
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public VmCreator getVmCreator() {
        return vmCreator;
    }

    public void setVmCreator(VmCreator vmCreator) {
        this.vmCreator = vmCreator;
    }

    public NginxAgentComponent getNginxAgentComponent() {
        return nginxAgentComponent;
    }

    public void setNginxAgentComponent(NginxAgentComponent nginxAgentComponent) {
        this.nginxAgentComponent = nginxAgentComponent;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public void setCaresSet(SSet<InternalId> caresSet) {
        this.caresSet = caresSet;
    }
    
    /**
     * Called from the running event; the finally block frees the location, tracked ids and monitor
     * entry even when node.starting throws.
     */
    private void handleVmRunning(InternalId conditionId) {
        if (isStale(conditionId)) {
            return;
        }

        ProcessingEntity entity = processingVmMap.remove(conditionId);
        try {
            node.starting(new String[] {entity.nodeId});
        } finally {
            processingLocationIdSet.remove(entity.locationId);
            caresSet.remove(conditionId);
            caresSet.remove(entity.taskId);
            vmMonitor.remove(conditionId);
        }
    }

    /**
     * A condition id absent from caresSet belongs to a rolled-back or finished creation.
     */
    private boolean isStale(InternalId conditionId) {
        return !caresSet.contains(conditionId);
    }

    public VmMonitor.VmIpReachableListener getVmIpReachableListener() {
        return ipReachableListener;
    }

    public SMap<InternalId, ProcessingEntity> getProcessingVmMap() {
        return processingVmMap;
    }

    public void setProcessingVmMap(SMap<InternalId, ProcessingEntity> processingVmMap) {
        this.processingVmMap = processingVmMap;
    }

    public SSet<String> getProcessingLocationIdSet() {
        return processingLocationIdSet;
    }

    public void setProcessingLocationIdSet(SSet<String> processingLocationIdSet) {
        this.processingLocationIdSet = processingLocationIdSet;
    }

    public Virtualization getVirtualization() {
        return virtualization;
    }

    public void setVirtualization(Virtualization virtualization) {
        this.virtualization = virtualization;
    }

    public VirtualizationComponent getVirtualizationComponent() {
        return virtualizationComponent;
    }

    public void setVirtualizationComponent(VirtualizationComponent virtualizationComponent) {
        this.virtualizationComponent = virtualizationComponent;
    }

    public GeneralGroupNodeControllerDao getControllerDao() {
        return controllerDao;
    }

    public void setControllerDao(GeneralGroupNodeControllerDao controllerDao) {
        this.controllerDao = controllerDao;
    }

    public VmMonitor.VmRunningListener getVmRunningListener() {
        return runningListener;
    }

    public void setVmRunningListener(VmMonitor.VmRunningListener vmRunningListener) {
        this.runningListener = vmRunningListener;
    }

    public void setVmMonitor(VmMonitor vmMonitor) {
        this.vmMonitor = vmMonitor;
    }

    public NodeComponent getNodeComponent() {
        return nodeComponent;
    }

    public void setNodeComponent(NodeComponent nodeComponent) {
        this.nodeComponent = nodeComponent;
    }

    private class NoOpIpReachableListener implements VmMonitor.VmIpReachableListener {
        @Override
        public void ipReachable(InternalId taskVmId, String uuid) {

        }
    }

    /**
     * Forwards each running event to handleVmRunning using the condition id the monitor reports.
     */
    private class RunningStateListener implements VmMonitor.VmRunningListener {
        @Override
        public void running(InternalId vmId) {
            handleVmRunning(vmId);
        }
    }

    /**
     * One undo step; increment queues these and runs them in reverse.
     */
    private static abstract class RollbackAction {
        abstract void rollback();
    }

    /**
     * Clears the location mark so later scale calls can proceed.
     */
    private class ProcessingLocationRollback extends RollbackAction {
        private String locationId;
        ProcessingLocationRollback(String locationId) {
            this.locationId = locationId;
        }

        @Override
        void rollback() {
            processingLocationIdSet.remove(locationId);
        }
    }

    /**
     * Lowers the stored node count raised by controllerDao.increment.
     */
    private class NodeDecrementRollback extends RollbackAction {
        private String locationId;

        NodeDecrementRollback(String locationId) {
            this.locationId = locationId;
        }

        @Override
        void rollback() {
            controllerDao.decrement(locationId);
        }
    }

    /**
     * Returns a locked IP to the unassigned state.
     */
    private class IpReleaseRollback extends RollbackAction {
        private String ip;
        public IpReleaseRollback(String ip) {
            this.ip = ip;
        }

        @Override
        void rollback() {
            network.updateIPStatus(ip, IPStatus.NON_ASSIGNED);
        }
    }

    /**
     * Serializable so it can be stored as a value of the SMap; increment fills it and
     * handleVmRunning consumes it.
     */
    public static class ProcessingEntity implements Serializable {
        private static final long serialVersionUID = 1816632724236269038L;
        public String nodeId;
        public String password;
        public InternalId vmId;
        public InternalId taskId;
        public String locationId;
        public AddNodeInfoEntity addNodeInfo;
    }

    public void setServiceComponent(ServiceComponent serviceComponent) {
        this.serviceComponent = serviceComponent;
    }

    public void setAppNodeDao(AppNodeDao appNodeDao) {
        this.appNodeDao = appNodeDao;
    }

    public void setVmManagementFactory(VmManagementFactory vmManagementFactory) {
        this.vmManagementFactory = vmManagementFactory;
    }
}
