/*
 * Serves node management for users and administrators: paged node queries with department-based
 * visibility, node and cluster creation through the task assembler, batch lifecycle operations,
 * and GPU, floating IP, import and authorization calls on single nodes. Each batch operation takes
 * the same path. initResult checks the id array, and filterNodes loads the visible nodes and runs
 * a chain of NodeInfoOperateFilter instances that write failures into one shared
 * BatchOperationResult. Only nodes that pass every filter reach the virtualization call and the
 * status update on the node API. Longer work such as deletion and cluster membership changes is
 * queued as a transaction on the task executor after statuses are marked. Collaborators arrive
 * through setters, and the virtualization backend is looked up again on each use.
 */
package com.torrerio.imanager.impl.components;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.common.base.TypedPreconditions;
import com.torrerio.icloud.api.Data;
import com.torrerio.icloud.api.Monitor;
import com.torrerio.icloud.api.Network;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.api.TaskExecutor;
import com.torrerio.icloud.api.Template;
import com.torrerio.icloud.api.UserDeleted;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.api.Zabbix;
import com.torrerio.imanager.utils.IPUtil;
import com.torrerio.icloud.common.utils.Tool;
import com.torrerio.icloud.commontypes.AddNodeInfoEntity;
import com.torrerio.icloud.commontypes.AppServiceInfo;
import com.torrerio.icloud.commontypes.ApplySetting;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.ClusterSource;
import com.torrerio.icloud.commontypes.ClusterTopology;
import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.DepartmentInfo;
import com.torrerio.icloud.commontypes.GPUInfo;
import com.torrerio.icloud.commontypes.IPStatus;
import com.torrerio.icloud.commontypes.LegendInfo;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.icloud.commontypes.MonitorEntity;
import com.torrerio.icloud.commontypes.NodeAuthorizationInfo;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodePerformanceInfo;
import com.torrerio.icloud.commontypes.NodeSource;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.OperatingSystem;
import com.torrerio.icloud.commontypes.OperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.PerformanceInfo;
import com.torrerio.icloud.commontypes.ProductInfo;
import com.torrerio.icloud.commontypes.ProductStatus;
import com.torrerio.icloud.commontypes.QueryNodesRequest;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.QueryVMsRequest;
import com.torrerio.icloud.commontypes.ResourceRequired;
import com.torrerio.icloud.commontypes.StatisticsInfo;
import com.torrerio.icloud.commontypes.TaskInfo;
import com.torrerio.icloud.commontypes.TaskResponse;
import com.torrerio.icloud.commontypes.TaskStatus;
import com.torrerio.icloud.commontypes.TemplateInfo;
import com.torrerio.icloud.commontypes.TemplateSpecInfo;
import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.icloud.commontypes.TransactionSetting;
import com.torrerio.icloud.commontypes.TransactionStepSetting;
import com.torrerio.icloud.commontypes.UserInfo;
import com.torrerio.icloud.commontypes.VMInfo;
import com.torrerio.icloud.dao.DepartmentDao;
import com.torrerio.icloud.dao.UserDepartmentDao;
import com.torrerio.icloud.impl.DefaultVirtualizationImpl;
import com.torrerio.icloud.impl.components.NodeInfoOperateFilter;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.icloud.impl.web.APIFactory;
import com.torrerio.icloud.impl.web.BeanFactory;
import com.torrerio.imanager.commontypes.ApplicationInfo;
import com.torrerio.imanager.commontypes.ApplySettingForiMgr;
import com.torrerio.imanager.commontypes.NginxLocationInfo;
import com.torrerio.imanager.commontypes.NginxServerInfo;
import com.torrerio.imanager.commontypes.TaskInfoForiMgr;
import com.torrerio.imanager.components.KeepAlivedComponent;
import com.torrerio.imanager.components.NodeComponent;
import com.torrerio.imanager.components.TaskAssembler;
import com.torrerio.imanager.components.ZabbixComponent;
import com.torrerio.imanager.dao.ApplicationDao;
import com.torrerio.imanager.dao.NginxLocationDao;
import com.torrerio.imanager.dao.NginxServerDao;
import com.torrerio.imanager.impl.AddClusterMemberTask;
import com.torrerio.imanager.impl.BuildClusterTask;
import com.torrerio.imanager.impl.DeleteNodeTask;
import com.torrerio.imanager.impl.DissolveClusterTask;
import com.torrerio.imanager.impl.RemoveClusterMemberTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.ExtendedMessageFormat;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public class NodeComponentImpl implements UserDeleted, NodeComponent {
    /**
     * Shared localized message source for the preconditions and the logger below; every
     * user-facing failure text in this class is formatted through it from ComponentsImplResource
     * keys.
     */
    private static MessageConveyor<ComponentsImplResource> messages = new MessageConveyor<>(ComponentsImplResource.class);
    private static TypedPreconditions<ComponentsImplResource> preconditions = new TypedPreconditions<>(messages);
    private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messages);
    private static LocLogger log = loggerFactory.getLocLogger(NodeComponentImpl.class);
    /**
     * One decimal octet from 0 to 255 with no leading zero. The alternatives are tried left to
     * right, so "250" matches 25[0-5] and "199" matches 1\d\d. Inside the anchored full pattern,
     * "07" cannot match, because [1-9]\d rejects a leading zero and \d alone takes only one
     * character.
     */
    private static String octetPattern = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)";
    private static String octetDotPattern = octetPattern + "\\.";
    private static String ipPattern = "^" + octetDotPattern + octetDotPattern + octetDotPattern + octetPattern + "$";

    private Node nodeApi;
    private Data dataApi;
    private Zabbix zabbixApi;
    private Monitor monitorApi;
    private Network networkApi;
    private Template templateApi;
    private TaskExecutor taskExecutor;
    private TaskAssembler taskAssembler;
    private NginxServerDao nginxServerDao;
    private NginxLocationDao nginxLocationDao;
    private ZabbixComponent zabbixComponent;
    private HttpClient httpClient;
    private ApplicationDao appDao;
    private KeepAlivedComponent keepAlivedComponent;
    /**
     * Content type of the token request body built in requestSecurityToken, which also sets an
     * explicit JSON UTF-8 header.
     */
    private ContentType contentType = ContentType.APPLICATION_JSON;
    private UserDepartmentDao userDepartmentDao;
    private DepartmentDao departmentDao;

    /**
     * Looks up the virtualization backend on every call instead of caching it in a field. When
     * BeanFactory has no API factory, a new DefaultVirtualizationImpl is created for that call.
     */
    private Virtualization virtualization() {
        APIFactory apiFactory = BeanFactory.getAPIFactory();
        if (apiFactory != null) {
            return apiFactory.getVirtualization();
        } else {
            return new DefaultVirtualizationImpl();
        }
    }

    /**
     * Setter injection. No field below is checked for null before use, so each collaborator must
     * be set before any method that calls it.
     */
    public void setKeepAlivedComponent(KeepAlivedComponent keepAlivedComponent) {
        this.keepAlivedComponent = keepAlivedComponent;
    }

    public void setTaskAssembler(TaskAssembler taskAssembler) {
        this.taskAssembler = taskAssembler;
    }

    public void setNode(Node node) {
        this.nodeApi = node;
    }

    public void setData(Data value) {
        this.dataApi = value;
    }

    public void setZabbix(Zabbix zabbix) {
        this.zabbixApi = zabbix;
    }

    public void setMonitor(Monitor monitor) {
        this.monitorApi = monitor;
    }

    public void setNetwork(Network network) {
        this.networkApi = network;
    }

    public void setTemplate(Template template) {
        this.templateApi = template;
    }

    public void setTaskExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public void setNginxServerDao(NginxServerDao nginxServerDao) {
        this.nginxServerDao = nginxServerDao;
    }

    public void setNginxLocationDao(NginxLocationDao nginxLocationDao) {
        this.nginxLocationDao = nginxLocationDao;
    }

    public void setZabbixComponent(ZabbixComponent zabbixComponent) {
        this.zabbixComponent = zabbixComponent;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setAppDao(ApplicationDao appDao) {
        this.appDao = appDao;
    }

    public void setUserDepartmentDao(UserDepartmentDao userDepartmentDao) {
        this.userDepartmentDao = userDepartmentDao;
    }

    public void setDepartmentDao(DepartmentDao departmentDao) {
        this.departmentDao = departmentDao;
    }

    /**
     * Deletes every node of each named user through delete(String) and returns one OperationResult
     * per name, in input order. msg is set to the delete-user tip only when that user's deletion
     * recorded failures. When all nodes were accepted, or the user had none left to delete, msg
     * stays unset. isNotEmpty also treats the null failure list from the nothing-to-delete path as
     * empty.
     */
    public List<OperationResult> deleted(String[] toDeleteNames) {
        List<OperationResult> results = Lists.newArrayList();
        for (int i = 0; i < toDeleteNames.length; i++) {
            BatchOperationResult br = delete(toDeleteNames[i]);
            OperationResult opResult = new OperationResult();
            opResult.name = toDeleteNames[i];
            if (CollectionUtils.isNotEmpty(br.failures)) {
                opResult.msg = messages.format(ComponentsImplResource.DELETE_USER_TIP);
            }
            results.add(opResult);
        }
        return results;
    }

    /**
     * Pages through the user's nodes. With a null queryRequest, currentPage and pageSize keep
     * whatever defaults a fresh QueryNodesRequest has.
     */
    @Override
    public Page<NodeInfo> getAllNodes(String userName, QueryRequest queryRequest) {
        QueryNodesRequest request = new QueryNodesRequest();
        request.userName = userName;
        request.currentPage = queryRequest != null ? queryRequest.currentPage : request.currentPage;
        request.pageSize = queryRequest != null ? queryRequest.pageSize : request.pageSize;
        return nodeApi.queryNodes(request);
    }

    /**
     * Takes one of two paths. A named user whose department id is not 0 gets the union of nodes
     * owned by every member of that department and of all its descendant departments, and that
     * union is filtered and paged here in memory. Any other caller, including a null user, is
     * served by nodeApi.queryNodes with the same request. In both paths, imported NGINX nodes in
     * the resulting page then have their host name replaced by the keepalived server name.
     */
    @Override
    public Page<NodeInfo> getNodeByType(String resourceType, String userName
            , QueryRequest queryRequest) {
        QueryNodesRequest request = new QueryNodesRequest();
        request.type = resourceType;

        request.userName = userName;
        request.currentPage = queryRequest != null ? queryRequest.currentPage : request.currentPage;
        request.pageSize = queryRequest != null ? queryRequest.pageSize : request.pageSize;
        // 普通用户查询PORTAL或NGINX时，只列出"RUNNING","REBOOTING","STARTING","STOPPING","STOPPED"状态的资源
        if (("PORTAL".equalsIgnoreCase(resourceType)
                || "NGINX".equalsIgnoreCase(resourceType)) &&
                StringUtils.isNotBlank(userName)) {
            List<ProductStatus> productStatuses = new ArrayList<>();
            productStatuses.add(ProductStatus.RUNNING);
            productStatuses.add(ProductStatus.REBOOTING);
            productStatuses.add(ProductStatus.STARTING);
            productStatuses.add(ProductStatus.STOPPING);
            productStatuses.add(ProductStatus.STOPPED);
            // The same status list drives the node API filter on the per-user path and the
            // in-memory removeIf on the department path. For other resource types, or a blank
            // user, productStatuses stays null and no status filtering happens on either path.
            request.productStatuses = productStatuses;
        }
        // 用户属于某个部门
        // 则列出这个部门及其子部门的资源
        Page<NodeInfo> nodes = new Page<>();
        // A null user skips the department lookup entirely and queries without department
        // expansion.
        if (userName != null) {
            int departmentId = userDepartmentDao.getDepartmentId(userName);
            // A department id of 0 is treated as having no department, so the query falls back to
            // the user's own nodes.
            if (departmentId != 0) {
                // Collected into a HashSet so that a node reached through several departments or
                // members counts once. That deduplication depends on how NodeInfo defines
                // equality.
                Set<NodeInfo> nodeInfos = nodesByDepartment(departmentId, resourceType);
                Set<Integer> sunDepartmentIds = childDepartmentIds(departmentId);
                sunDepartmentIds.forEach(
                        integer -> nodeInfos.addAll(nodesByDepartment(integer, resourceType))
                );
                // The department path never passes productStatuses to the node API, so the status
                // restriction is applied again here against resolveProductStatus of each node.
                if (request.productStatuses != null) {
                    nodeInfos.removeIf(node -> !request.productStatuses.contains(resolveProductStatus(node)));
                }
                List<NodeInfo> nodeList = Lists.newArrayList(nodeInfos);
                // Pages are 1-based. With currentPage 3 and pageSize 10 over 25 nodes, from =
                // min(2 * 10, 25) = 20 and the page holds nodes 20 to 24. A page past the end
                // gives from equal to the size and an empty list. A pageSize of 0 or less returns
                // every node. Page contents follow HashSet iteration order, which is not sorted.
                if (request.pageSize > 0) {
                    int from = Math.min(Math.max(request.currentPage - 1, 0) * request.pageSize, nodeList.size());
                    nodeList = Lists.newArrayList(nodeList.subList(from, Math.min(from + request.pageSize, nodeList.size())));
                }
                nodes.setList(nodeList);
                // Total is the unpaged count after status filtering, so callers can compute the
                // number of pages.
                nodes.setTotal(nodeInfos.size());
            } else {
                nodes = nodeApi.queryNodes(request);
            }
        } else {
            nodes = nodeApi.queryNodes(request);
        }
        // 导入的nginx使用servername作为hostname
        if (StringUtils.equalsIgnoreCase("NGINX", resourceType) && nodes != null && CollectionUtils.isNotEmpty(nodes.getList())) {
            for (NodeInfo node : nodes.getList()) {
                if (NodeSource.IMPORTED.equals(node.nodeSource)) {
                    String servername = keepAlivedComponent.getServerName(node.id);
                    node.hostName = servername;
                }
            }
        }
        return nodes;
    }

    /**
     * Depth-first collection of every descendant department id below departmentId, without
     * departmentId itself. For each direct child it adds the child's id and recurses when that
     * child has children of its own. The set absorbs any id reached twice.
     */
    private Set<Integer> childDepartmentIds(int departmentId) {
        Set<Integer> childDepartmentIdS = Sets.newHashSet();
        List<DepartmentInfo> departments = departmentDao.selectChildrenDepartments(departmentId);
        for (DepartmentInfo department : departments) {
            childDepartmentIdS.add(department.id);
            List<DepartmentInfo> infoList = departmentDao.selectChildrenDepartments(department.id);
            if (infoList.size() > 0) {
                childDepartmentIdS.addAll(childDepartmentIds(department.id));
            }
        }
        return childDepartmentIdS;
    }

    /**
     * Gathers all nodes of the given type owned by any member of one department. The single
     * request has pageSize -1 for unpaged results and is reused for every member, with only
     * userName changed on each iteration. The member lookup is handed the same request as well.
     */
    private Set<NodeInfo> nodesByDepartment(int departmentId, String resourceType) {
        QueryNodesRequest request = new QueryNodesRequest();
        request.pageSize = -1;
        request.type = resourceType;
        List<UserInfo> departmentUser = userDepartmentDao.selectMembersByDepartmentId(departmentId, request).getList();
        Set<NodeInfo> nodeInfos = Sets.newHashSet();
        for (UserInfo user : departmentUser) {
            request.userName = user.name;
            Page<NodeInfo> result = nodeApi.queryNodes(request);
            nodeInfos.addAll(result.getList());
        }
        return nodeInfos;
    }

    /**
     * Lists the user's nodes in the five live product states, restricted to parentId "-1". That is
     * the parent value this class gives standalone imported nodes and cluster roots.
     */
    @Override
    public Page<NodeInfo> getAvailableResource(String userName, QueryRequest queryRequest) {
        QueryNodesRequest request = new QueryNodesRequest();
        request.userName = userName;
        List<ProductStatus> productStatuses = new ArrayList<>();
        productStatuses.add(ProductStatus.RUNNING);
        productStatuses.add(ProductStatus.REBOOTING);
        productStatuses.add(ProductStatus.STARTING);
        productStatuses.add(ProductStatus.STOPPED);
        productStatuses.add(ProductStatus.STOPPING);
        request.productStatuses = productStatuses;
        request.parentId = "-1";
        request.currentPage = queryRequest != null ? queryRequest.currentPage : request.currentPage;
        request.pageSize = queryRequest != null ? queryRequest.pageSize : request.pageSize;
        return nodeApi.queryNodes(request);
    }

    /**
     * availabelTime is compared in milliseconds. With day 7, a node is returned when its
     * availabelTime is non-zero and at most 7 * Tool.MILLISECONDS_DAY, while 0 is skipped as
     * having no limit set. The query is unpaged and limited to the six listed node states. A null
     * page or list yields an empty list.
     */
    @Override
    public List<NodeInfo> getExpireResource(String userName, int day) {
        QueryNodesRequest request = new QueryNodesRequest();
        request.userName = userName;
        request.pageSize = -1;
        request.statuses = Lists.newArrayList(NodeStatus.PAUSED,
                NodeStatus.REBOOTING, NodeStatus.RUNNING, NodeStatus.STARTING, NodeStatus.STOPPED,
                NodeStatus.STOPPING);
        Page<NodeInfo> page = nodeApi.queryNodes(request);
        if (page != null && page.getList() != null) {
            List<NodeInfo> nodeInfos = new ArrayList<>();
            for (NodeInfo nodeInfo : page.getList()) {
                if (nodeInfo.availabelTime != 0 && nodeInfo.availabelTime <= day * Tool.MILLISECONDS_DAY) {
                    nodeInfos.add(nodeInfo);
                }
            }
            return nodeInfos;
        }
        return new ArrayList<NodeInfo>();
    }

    @Override
    public List<StatisticsInfo> statistics(String userName) {
        return nodeApi.statistics(userName);
    }

    @Override
    public List<NodeInfo> getNodesByParentId(String nodeId) {
        return nodeApi.getNodesByParentId(nodeId);
    }

    /**
     * Loads the node with no user restriction. For a non-null user, the node is returned only when
     * its owner is a member of the user's department or any descendant department, and null is
     * returned otherwise, including when the node does not exist. A user whose department id is 0
     * still has department 0 and its children searched. A null user gets the node unchecked.
     */
    @Override
    public NodeInfo getNodeById(String userName, String nodeId) {
        NodeInfo nodeInfo = nodeApi.getNodeById(null, nodeId);
        if (userName != null) {
            Set<Integer> allDepartments = Sets.newHashSet();
            int departmentId = userDepartmentDao.getDepartmentId(userName);
            allDepartments.add(departmentId);
            allDepartments.addAll(childDepartmentIds(departmentId));

            // Each department's members are fetched unpaged, with pageSize -1, and the loop
            // returns on the first member whose name equals the node owner.
            for (Integer depId : allDepartments) {
                QueryRequest queryRequest = new QueryRequest();
                queryRequest.pageSize = -1;
                List<UserInfo> users = userDepartmentDao.selectMembersByDepartmentId(depId, queryRequest).getList();
                for (UserInfo user : users) {
                    if (nodeInfo != null && user.name.equals(nodeInfo.userName)) {
                        return nodeInfo;
                    }
                }
            }
            return null;
        } else {
            return nodeInfo;
        }

    }

    /**
     * Builds a two-level tree from the nodes listed under nodeId. The entry with parentId below 1
     * becomes the root, and every other entry becomes a son. A son is active when its first
     * product is RUNNING, so each listed node needs at least one product. When several entries
     * have parentId below 1 the last one wins, and when none does the root is an empty
     * ClusterTopology carrying only the sons.
     */
    @Override
    public ClusterTopology getClusterTopology(String nodeId) {
        ClusterTopology clusterTopology = new ClusterTopology();
        List<NodeInfo> nodeInfos = nodeApi.getNodesByParentId(nodeId);
        List<ClusterTopology> sons = new ArrayList<>();
        for (NodeInfo child : nodeInfos) {
            ClusterTopology son = new ClusterTopology();
            son.address = IPUtil.getIPAndPort(child.productInfos.get(0).address);
            if (ProductStatus.RUNNING.equals(child.productInfos.get(0).productStatus)) {
                son.active = true;
            } else {
                son.active = false;
            }
            if (child.parentId < 1) {
                clusterTopology = son;
            } else {
                sons.add(son);
            }
        }
        clusterTopology.sons = sons.toArray(new ClusterTopology[sons.size()]);
        return clusterTopology;
    }

    /**
     * Returns one row of period samples and one legend per node listed under nodeId, so a cluster
     * yields one row per member.
     */
    @Override
    public NodePerformanceInfo getRealTimePerformance(String nodeId, MetricType metricType, int period) {
        List<NodeInfo> nodes = nodeApi.getNodesByParentId(nodeId);
        NodePerformanceInfo performanceInfo = new NodePerformanceInfo();
        if (nodes != null) {
            int clusterSize = nodes.size();
            // Rows start zero-filled, so any sample that is not returned reads as 0.
            performanceInfo.yValues = new double[clusterSize][period];
            performanceInfo.legends = new LegendInfo[clusterSize];
            //如果该资源不是集群，下面的for循环只执行一次。
            if (StringUtils.isNotBlank(nodeId)) {
                for (int i = 0; i < nodes.size(); i++) {
                    LegendInfo legend = new LegendInfo();
                    List<PerformanceInfo> performances = dataApi.getRealTimePerformanceInfo(nodes.get(i).uuid,
                            metricType, period);
                    if (performances != null && performances.size() > 0) {
                        // 数据右对齐，缺少的部分在前面补0
                        int minusLength = period - performances.size();
                        // With period 5 and three samples, minusLength is 2, so samples k = 0..2
                        // land in columns 2..4 and columns 0 and 1 stay 0.
                        for (int j = minusLength, k = 0; j < period; j++) {
                            performanceInfo.yValues[i][j] = performances.get(k++).yValue;
                        }
                        // Every node gets a legend label whether or not samples came back, so
                        // legends and rows stay aligned by index.
                        legend.label = formatAddress(nodes.get(i));
                        performanceInfo.legends[i] = legend;
                    } else {
                        legend.label = formatAddress(nodes.get(i));
                        performanceInfo.legends[i] = legend;
                    }
                }
            } else {
                // A blank nodeId fetches no data at all and leaves every legend without a label
                // and every row at zero.
                for (int i = 0; i < clusterSize; i++) {
                    LegendInfo legend = new LegendInfo();
                    performanceInfo.legends[i] = legend;
                }
                return performanceInfo;
            }
        } else {
            // A null node list yields empty arrays rather than null fields.
            performanceInfo.yValues = new double[0][];
            performanceInfo.legends = new LegendInfo[0];
        }
        return performanceInfo;
    }

    /**
     * A node with exactly one product is labeled with the IP and port that IPUtil extracts from
     * that product's address. A node with zero or several products falls back to its plain ip
     * field.
     */
    private String formatAddress(NodeInfo node) {
        List<ProductInfo> products = node.productInfos;
        if (products == null || products.size() != 1) {
            return node.ip;
        }
        return IPUtil.getIPAndPort(products.get(0).address);
    }

    /**
     * Checks run in order before any task is built. First a name clash throws
     * IllegalArgumentException, then the preconditions reject a null or CLUSTER resource type and
     * a blank Zabbix server IP. Only then is the task info assembled and handed to the task
     * assembler with the base URL.
     */
    @Override
    public TaskResponse<CommonResponse> createNode(ApplySetting applySetting, String baseUrl) {
        checkNameAvailable(applySetting.nodeName);
        TaskInfo taskInfo;
        preconditions.check(applySetting.resourceType != null && !applySetting.resourceType.equals("CLUSTER"),
                ComponentsImplResource.PARAMETER_ILLEGAL, applySetting.resourceType);
        preconditions.check(StringUtils.isNotBlank(zabbixApi.getServerIP()), ComponentsImplResource.ZABBIX_SERVER_IP_IS_NULL
        );
        taskInfo = buildTaskInfo(applySetting);
        return taskAssembler.createNode(taskInfo, baseUrl);

    }

    /**
     * Cluster counterpart of createNode, and it accepts only resource type CLUSTER. resourceType
     * is assigned again after buildTaskInfo, so the task sent to createCluster carries CLUSTER. No
     * base URL is passed on this path.
     */
    @Override
    public TaskResponse<CommonResponse> createCluster(ApplySetting clusterSetting) {
        checkNameAvailable(clusterSetting.nodeName);
        TaskInfo taskInfo;
        preconditions.check(clusterSetting.resourceType != null && clusterSetting.resourceType.equals("CLUSTER"),
                ComponentsImplResource.PARAMETER_ILLEGAL, clusterSetting.resourceType);
        preconditions.check(StringUtils.isNotBlank(zabbixApi.getServerIP()), ComponentsImplResource.ZABBIX_SERVER_IP_IS_NULL
        );
        taskInfo = buildTaskInfo(clusterSetting);
        taskInfo.resourceType = "CLUSTER";
        return taskAssembler.createCluster(taskInfo);
    }

    /**
     * Node names must be unique, ignoring case, across all nodes of every owner and across the
     * applications returned by selectApps(null). For example, "Web" clashes with an existing node
     * or application named "web". The first clash throws IllegalArgumentException, and null pages
     * or lists are skipped.
     */
    private void checkNameAvailable(String nodeName) {
        QueryNodesRequest queryNodeRequest = new QueryNodesRequest();
        queryNodeRequest.userName = null;
        queryNodeRequest.pageSize = -1;
        Page<NodeInfo> nodePage = nodeApi.queryNodes(queryNodeRequest);
        if (nodePage != null && nodePage.getList() != null) {
            for (NodeInfo node : nodePage.getList()) {
                if (StringUtils.equalsIgnoreCase(node.nodeName, nodeName)) {
                    throw new IllegalArgumentException("Name(" + nodeName + ") already exist");
                }
            }
        }
        Page<ApplicationInfo> appPage = appDao.selectApps(null);
        if (appPage != null && appPage.getList() != null) {
            for (ApplicationInfo app : appPage.getList()) {
                if (StringUtils.equalsIgnoreCase(app.name, nodeName)) {
                    throw new IllegalArgumentException("Name(" + nodeName + ") already exist");
                }
            }
        }
    }

    /**
     * Nodes that pass all five filters are paused in the virtualization layer, and then all their
     * ids are marked paused on the node API in one call. Rejected and missing ids are already
     * recorded in result.failures by the filters and filterNodes. For an accepted cluster root,
     * pausableClusterFilter also puts the members into the passed set, so they are paused too.
     */
    @Override
    public BatchOperationResult pause(String[] nodeIds, String userName) {
        BatchOperationResult result = initResult(nodeIds);
        if (!result.isSucceed) {
            return result;
        }
        Set<NodeInfo> toDoNodes = filterNodes(nodeIds, userName, result, ComponentsImplResource.OPERATE_PAUSE,
                authorityFilter, importedNginxFilter, nginxUuidGuard, runningFilter, pausableClusterFilter);
        Set<String> forDbUpdateIds = Sets.newHashSet();
        if (!toDoNodes.isEmpty()) {
            for (NodeInfo node : toDoNodes) {
                forDbUpdateIds.add(String.valueOf(node.id));
                virtualization().pauseVM(node.uuid);
            }
        }
        if (!forDbUpdateIds.isEmpty()) {
            nodeApi.pause(forDbUpdateIds.toArray(new String[forDbUpdateIds.size()]));
        }
        return result;
    }

    /**
     * stoppedFilter admits only the resolved status STOPPED. resolveProductStatus maps a paused VM
     * node to STOPPED, so that is how paused VMs reach resumeVM. Cluster members added by
     * pausableClusterFilter may be RUNNING or STOPPED.
     */
    @Override
    public BatchOperationResult resume(String[] nodeId, String userName) {
        BatchOperationResult result = initResult(nodeId);
        if (!result.isSucceed) {
            return result;
        }
        Set<NodeInfo> toDoNodes = filterNodes(nodeId, userName, result, ComponentsImplResource.OPERATE_RESUME,
                authorityFilter, importedNginxFilter, nginxUuidGuard, stoppedFilter, pausableClusterFilter);
        Set<String> forDbUpdateIds = Sets.newHashSet();
        if (!toDoNodes.isEmpty()) {
            for (NodeInfo node : toDoNodes) {
                forDbUpdateIds.add(String.valueOf(node.id));
                virtualization().resumeVM(node.uuid);
            }
        }
        if (!forDbUpdateIds.isEmpty()) {
            nodeApi.resume(forDbUpdateIds.toArray(new String[forDbUpdateIds.size()]));
        }
        return result;
    }

    /**
     * Accepted nodes are recorded through nodeApi.stopping, a transitional status, after stopVM
     * has been issued for each of them. stoppableClusterFilter also lets a cluster through when
     * its members are RUNNING, STOPPING or STOPPED.
     */
    @Override
    public BatchOperationResult stop(String[] nodeIds, String userName) {
        BatchOperationResult result = initResult(nodeIds);
        if (!result.isSucceed) {
            return result;
        }
        Set<NodeInfo> toDoNodes = filterNodes(nodeIds, userName, result, ComponentsImplResource.OPERATE_STOP,
                authorityFilter, importedNginxFilter, nginxUuidGuard, runningFilter, stoppableClusterFilter);
        Set<String> forDbUpdateIds = Sets.newHashSet();
        if (!toDoNodes.isEmpty()) {
            for (NodeInfo node : toDoNodes) {
                forDbUpdateIds.add(String.valueOf(node.id));
                virtualization().stopVM(node.uuid);
            }
        }
        if (!forDbUpdateIds.isEmpty()) {
            nodeApi.stopping(forDbUpdateIds.toArray(new String[forDbUpdateIds.size()]));
        }
        return result;
    }

    /**
     * startableFilter admits only STOPPED or START_FAILED, yet the loop reboots nodes whose
     * nodeStatus is RUNNING. A node reaches that branch when its first product, not its node
     * status, is stopped or failed, or when startableClusterFilter added it as a cluster member,
     * since that filter allows RUNNING members. All accepted ids are then marked starting in one
     * call.
     */
    @Override
    public BatchOperationResult start(String[] nodeId, String userName) {
        BatchOperationResult result = initResult(nodeId);
        if (!result.isSucceed) {
            return result;
        }
        Set<NodeInfo> toDoNodes = filterNodes(nodeId, userName, result, ComponentsImplResource.OPERATE_START,
                authorityFilter, importedNginxFilter, nginxUuidGuard, startableFilter, startableClusterFilter);
        Set<String> forDbUpdateIds = Sets.newHashSet();
        if (!toDoNodes.isEmpty()) {
            for (NodeInfo node : toDoNodes) {
                forDbUpdateIds.add(String.valueOf(node.id));
                if (NodeStatus.RUNNING.equals(node.nodeStatus)) {
                    virtualization().rebootVM(node.uuid);
                } else {
                    virtualization().startVM(node.uuid);
                }
            }
        }
        if (!forDbUpdateIds.isEmpty()) {
            nodeApi.starting(forDbUpdateIds.toArray(new String[forDbUpdateIds.size()]));
        }
        return result;
    }

    /**
     * Runs with no user scope, so ids are looked up for every owner. The filters refuse VM nodes
     * referenced by a load balancer location, imported NGINX nodes, nodes in a status outside the
     * deletable set, and cluster roots with undeletable members. Accepted ids are marked DELETING
     * on both node and product status before the DeleteNodeTask transaction is queued, so a
     * repeated request resolves to DELETING and is refused by deletableStatusFilter.
     */
    @Override
    public BatchOperationResult delete(String[] nodeIds) {
        BatchOperationResult result = initResult(nodeIds);
        if (!result.isSucceed) {
            return result;
        }
        Set<NodeInfo> nodeInfos = filterNodes(nodeIds, null, result, ComponentsImplResource.OPERATE_DELETE,
                loadBalancerFilter, importedNginxFilter, deletableStatusFilter, deletableClusterFilter);
        Set<String> froDbUpdateIds = Sets.newHashSet();
        if (!nodeInfos.isEmpty()) {
            for (NodeInfo node : nodeInfos) {
                froDbUpdateIds.add(String.valueOf(node.id));
            }
        }
        if (!froDbUpdateIds.isEmpty()) {
            // nodeIds is reassigned to the accepted ids only, which can include cluster members
            // added to the set by deletableClusterFilter.
            nodeIds = froDbUpdateIds.toArray(new String[froDbUpdateIds.size()]);
            TransactionStepSetting taskSetting = new TransactionStepSetting();
            taskSetting.description = new LocaleMessage(ComponentsImplResource.DELETE_NODE, "");
            // A single step whose task count equals the number of accepted nodes, passed to the
            // executor together with the task that holds the same ids.
            taskSetting.taskCount = froDbUpdateIds.size();

            TransactionSetting transactionSetting = new TransactionSetting();
            transactionSetting.description = new LocaleMessage(ComponentsImplResource.DELETE_NODE, "");
            transactionSetting.stepSettings = new TransactionStepSetting[]{taskSetting};
            nodeApi.updateNodeStatus(nodeIds, NodeStatus.DELETING);
            nodeApi.updateProductStatus(nodeIds, ProductStatus.DELETING);
            DeleteNodeTask deleteNodeTask = new DeleteNodeTask(nodeIds);
            taskExecutor.createTransaction(transactionSetting, deleteNodeTask);
        }
        return result;
    }

    /**
     * Deletes every node of the user that is not already DELETING by delegating to
     * delete(String[]). When nothing remains, it returns isSucceed true with null success and
     * failure lists instead of the empty lists initResult would create.
     */
    @Override
    public BatchOperationResult delete(String userName) {
        List<NodeInfo> nodes = nodeApi.getNodesByUserName(userName);
        List<String> nodeIds = Lists.newArrayList();
        for (int i = 0; i < nodes.size(); i++) {
            NodeInfo node = nodes.get(i);
            if (node.nodeStatus != NodeStatus.DELETING) {
                nodeIds.add(String.valueOf(node.id));
            }
        }

        if (CollectionUtils.isEmpty(nodeIds)) {
            BatchOperationResult result = new BatchOperationResult();
            result.isSucceed = true;
            return result;
        }

        return delete(nodeIds.toArray(new String[nodeIds.size()]));
    }

    /**
     * Uses the same filters as pause, so the node itself must resolve to RUNNING. A node whose
     * nodeStatus is STOPPED can still reach the loop when its first product is RUNNING, or as a
     * cluster member admitted by pausableClusterFilter. Such a node is started instead of
     * rebooted, and all accepted ids are marked rebooting in one call.
     */
    @Override
    public BatchOperationResult restart(String[] nodeId, String userName) {
        BatchOperationResult result = initResult(nodeId);
        if (!result.isSucceed) {
            return result;
        }
        Set<NodeInfo> toDoNodes = filterNodes(nodeId, userName, result, ComponentsImplResource.OPERATE_RESTART,
                authorityFilter, importedNginxFilter, nginxUuidGuard, runningFilter, pausableClusterFilter);
        Set<String> forDbUpdateIds = Sets.newHashSet();
        if (!toDoNodes.isEmpty()) {
            for (NodeInfo node : toDoNodes) {
                forDbUpdateIds.add(String.valueOf(node.id));
                if (NodeStatus.STOPPED.equals(node.nodeStatus)) {
                    virtualization().startVM(node.uuid);
                } else {
                    virtualization().rebootVM(node.uuid);
                }
            }
        }
        if (!forDbUpdateIds.isEmpty()) {
            nodeApi.rebooting(forDbUpdateIds.toArray(new String[forDbUpdateIds.size()]));
        }
        return result;
    }

    @Override
    public boolean updateThreshold(String nodeId, ThresholdEntity threshold) {
        return nodeApi.updateThreshold(nodeId, threshold);
    }

    @Override
    public boolean disableThreshold(String nodeId) {
        return nodeApi.disableThreshold(nodeId);
    }

    /**
     * A STOPPED node is started and marked starting before the threshold is enabled. The node is
     * read without user restriction and dereferenced without a null check, so nodeId must exist.
     */
    @Override
    public boolean enableThreshold(String nodeId) {
        NodeInfo nodeInfo = nodeApi.getNodeById(null, nodeId);
        if (NodeStatus.STOPPED == nodeInfo.nodeStatus) {
            virtualization().startVM(nodeInfo.uuid);
            nodeApi.starting(new String[]{nodeId});
        }
        return nodeApi.enableThreshold(nodeId);
    }

    /**
     * Blank ids return false with nothing changed. Otherwise the child is marked MOVING, and an
     * AddClusterMemberTask carrying the float IP flag is queued as a one-step transaction. true is
     * returned without inspecting any result of createTransaction.
     */
    @Override
    public boolean addChildNode(String parentId, String childNodeId, boolean isDeleteFloatIp) {
        if (StringUtils.isBlank(childNodeId) || StringUtils.isBlank(parentId)) {
            return false;
        }
        nodeApi.updateNodeStatusIfNot(childNodeId, NodeStatus.MOVING);
        TransactionStepSetting taskSetting = new TransactionStepSetting();
        taskSetting.description = new LocaleMessage(ComponentsImplResource.ADD_CLUSTER_MEMBER);
        taskSetting.taskCount = 1;
        TransactionSetting transactionSetting = new TransactionSetting();
        transactionSetting.description = new LocaleMessage(ComponentsImplResource.ADD_CLUSTER_MEMBER);
        transactionSetting.stepSettings = new TransactionStepSetting[]{taskSetting};
        AddClusterMemberTask task = new AddClusterMemberTask(parentId, childNodeId, isDeleteFloatIp);
        taskExecutor.createTransaction(transactionSetting, task);
        return true;
    }

    /**
     * Same shape as addChildNode: blank ids return false, the child is marked MOVING, and a
     * RemoveClusterMemberTask is queued as a single-step transaction. No cluster status check is
     * made here.
     */
    @Override
    public boolean removeClusterChildNode(String parentId, String childNodeId) {
        if (StringUtils.isBlank(childNodeId) || StringUtils.isBlank(parentId)) {
            return false;
        }
        nodeApi.updateNodeStatusIfNot(childNodeId, NodeStatus.MOVING);
        TransactionStepSetting taskSetting = new TransactionStepSetting();
        taskSetting.description = new LocaleMessage(ComponentsImplResource.REMOVE_CLUSTER_CHILD);
        taskSetting.taskCount = 1;
        TransactionSetting transactionSetting = new TransactionSetting();
        transactionSetting.description = new LocaleMessage(ComponentsImplResource.REMOVE_CLUSTER_CHILD);
        transactionSetting.stepSettings = new TransactionStepSetting[]{taskSetting};
        RemoveClusterMemberTask task = new RemoveClusterMemberTask(parentId, childNodeId);
        taskExecutor.createTransaction(transactionSetting, task);
        return true;
    }

    /**
     * Rewrites only the child's parent id, with no status change and no queued task.
     */
    @Override
    public boolean moveClusterChildNode(String newParentId, String childNodeId) {
        return nodeApi.updateParentId(childNodeId, newParentId);
    }

    /**
     * Picks the first GPU whose hostName equals the node's physical machine name, so only a GPU on
     * the node's own host is chosen. A node not visible to userName, an empty GPU list, or no GPU
     * on that host each produces an error response. The node record stores the GPU uuid only after
     * the virtualization layer reports success.
     */
    @Override
    public CommonResponse attachGPU(String nodeId, String userName) {
        CommonResponse commonResponse = new CommonResponse();
        NodeInfo nodeInfo = nodeApi.getNodeById(userName, nodeId);
        if (nodeInfo == null) {
            commonResponse.setErrorDes(messages.format(ComponentsImplResource.NO_PERMISSION_OR_ENVIRONMENT_DOES_NOT_EXIST));
            return commonResponse;
        }
        List<GPUInfo> gpuInfoList = virtualization().listGPUs();
        if (gpuInfoList == null || gpuInfoList.size() == 0) {
            commonResponse.setErrorDes(messages.format(ComponentsImplResource.NO_AVAILABLE_GPU));
            return commonResponse;
        }
        String gpuUuid = "";
        for (GPUInfo gpuInfo : gpuInfoList) {
            if (nodeInfo.physicalMachineName.equals(gpuInfo.hostName)) {
                gpuUuid = gpuInfo.uuid;
                break;
            }
        }
        if (StringUtils.isBlank(gpuUuid)) {
            commonResponse.setErrorDes(messages.format(ComponentsImplResource.NO_AVAILABLE_GPU));
            return commonResponse;
        }

        commonResponse = virtualization().attachGPU(nodeInfo.uuid, gpuUuid);
        if (commonResponse.getSuccess()) {
            nodeApi.updateGPU(String.valueOf(nodeInfo.id), gpuUuid);
        }
        return commonResponse;
    }

    /**
     * Detaches the GPU uuid stored on the node and, on success, clears that field to an empty
     * string. A node not visible to userName yields an error response.
     */
    @Override
    public CommonResponse detachGPU(String nodeId, String userName) {
        CommonResponse commonResponse = new CommonResponse();
        NodeInfo nodeInfo = nodeApi.getNodeById(userName, nodeId);
        if (nodeInfo == null) {
            commonResponse.setErrorDes(messages.format(ComponentsImplResource.NO_PERMISSION_OR_ENVIRONMENT_DOES_NOT_EXIST));
            return commonResponse;
        }
        commonResponse = virtualization().detachGPU(nodeInfo.uuid, nodeInfo.gpuUUID);
        if (commonResponse.getSuccess()) {
            nodeApi.updateGPU(String.valueOf(nodeInfo.id), "");
        }
        return commonResponse;
    }

    /**
     * Copies the request into a TaskInfoForiMgr with status WAITING and both timestamps set to the
     * current time. cpu, memory and disk come from the template spec named by nodeSpec and keep
     * their defaults when no spec is found. The FTP fields are copied only when the setting's
     * class is exactly ApplySettingForiMgr, so a subclass of it would not qualify. ips are cloned,
     * so later edits to the request do not reach the task.
     */
    private TaskInfo buildTaskInfo(ApplySetting applySetting) {
        TemplateSpecInfo ts = templateApi.getTemplateSpecInfo(applySetting.nodeSpec);
        TaskInfoForiMgr taskInfo = new TaskInfoForiMgr();
        if (ts != null) {
            taskInfo.cpu = ts.cpu;
            taskInfo.memory = ts.memory;
            taskInfo.disk = ts.disk;
        }

        taskInfo.userName = applySetting.userName;
        taskInfo.description = applySetting.description;
        taskInfo.resourceType = applySetting.resourceType;
        taskInfo.nodeSpec = applySetting.nodeSpec;
        taskInfo.nodeName = applySetting.nodeName;
        taskInfo.nodeCount = applySetting.nodeCount;
        taskInfo.status = TaskStatus.WAITING;
        taskInfo.createTime = System.currentTimeMillis();
        taskInfo.updateTime = System.currentTimeMillis();
        taskInfo.password = applySetting.password;
        taskInfo.physicalMachineName = applySetting.physicalMachineName;

        if (ApplySettingForiMgr.class == applySetting.getClass()) {
            taskInfo.ftpUsername = ((ApplySettingForiMgr) applySetting).ftpUsername;
            taskInfo.ftpPassword = ((ApplySettingForiMgr) applySetting).ftpPassword;
        }
        if (ArrayUtils.isNotEmpty(applySetting.ips)) {
            taskInfo.ips = applySetting.ips.clone();
        }
        return taskInfo;
    }

    /**
     * Unpaged query for the given ids, passing userName through to the node API. filterNodes
     * reports any id that is not returned as missing or not permitted. null comes back only when
     * the node API returns no page.
     */
    private List<NodeInfo> queryNodesByIds(String[] nodeIds, String userName) {
        QueryNodesRequest request = new QueryNodesRequest();
        request.pageSize = -1;
        request.ids = ArrayUtils.clone(nodeIds);
        request.userName = userName;
        Page<NodeInfo> page = nodeApi.queryNodes(request);
        if (page != null) {
            return page.getList();
        }
        return null;
    }

    /**
     * Any resource type outside this set counts as a VM, including null, because
     * HashSet.contains(null) is false here. VM nodes take their status from nodeStatus and are
     * checked for load balancer use before deletion.
     */
    private static final Set<String> nonVmResourceTypes = Sets.newHashSet("CLUSTER", "DESKTOP", "NGINX", "PORTAL", "SERVER", "DATASERVICE");

    private boolean isVmNode(NodeInfo nodeInfo) {
        return isVmResourceType(nodeInfo.resourceType);
    }

    private boolean isVmResourceType(String resourceType) {
        return !nonVmResourceTypes.contains(resourceType);
    }

    /**
     * A null or empty id array yields isSucceed false with a message and null lists, and every
     * caller returns it unchanged. Otherwise both lists start empty, so filters and filterNodes
     * can append to them.
     */
    private BatchOperationResult initResult(String[] nodeIds) {
        BatchOperationResult rtn = new BatchOperationResult();
        if (ArrayUtils.isEmpty(nodeIds)) {
            rtn.msg = messages.format(ComponentsImplResource.ENVIRONMENT_DOES_NOT_EXIST);
            return rtn;
        }
        rtn.isSucceed = true;
        rtn.success = Lists.newArrayList();
        rtn.failures = Lists.newArrayList();
        return rtn;
    }

    /**
     * VM nodes, and nodes without products, derive their status from nodeStatus by enum name, with
     * PAUSED mapped to STOPPED. A paused VM therefore passes stoppedFilter and fails
     * runningFilter. Other nodes use their first product's status, and a null nodeStatus gives
     * UNKNOWN. Each NodeStatus other than PAUSED needs a ProductStatus constant of the same name,
     * or valueOf throws IllegalArgumentException.
     */
    private ProductStatus resolveProductStatus(NodeInfo node) {
        if (node.nodeStatus == null) {
            return ProductStatus.UNKNOWN;
        }

        if (isVmNode(node) || node.productInfos == null || node.productInfos.isEmpty()) {
            if (NodeStatus.PAUSED.equals(node.nodeStatus)) {
                return ProductStatus.STOPPED;
            }
            return ProductStatus.valueOf(node.nodeStatus.name());

        }
        return node.productInfos.get(0).productStatus;
    }

    /**
     * Every requested id starts as an anomaly and is removed once the query returns it, so the
     * leftovers become no-permission-or-missing failures. Found nodes run the filters in the order
     * given. NA and ACCEPT both continue, and the first DENIED skips the node after that filter
     * has written its own failure. Example: ids 1, 2 and 9, where the query returns 1 and 2 and
     * runningFilter denies 2. The result is success [1], and failures holding 2 from the filter
     * and 9 as missing. Cluster filters can add member nodes to the returned set without a success
     * entry, and duplicate ids collapse.
     */
    private Set<NodeInfo> filterNodes(String[] nodeIds, String userName, BatchOperationResult result,
                                      ComponentsImplResource operation, NodeInfoOperateFilter... filters) {
        Set<NodeInfo> possibleNodeInfos = Sets.newHashSet();
        Set<String> anomalys = Sets.newHashSet(nodeIds);
        List<NodeInfo> nodeInfos = queryNodesByIds(nodeIds, userName);
        if (nodeInfos != null) {
            for (NodeInfo node : nodeInfos) {
                String stringId = String.valueOf(node.id);
                anomalys.remove(stringId);

                boolean isRefused = false;
                for (NodeInfoOperateFilter filter : filters) {
                    if (NodeInfoOperateFilter.FilterResult.DENIED.equals(filter.visit(result, node, userName, possibleNodeInfos, operation))) {
                        isRefused = true;
                        break;
                    }
                }
                if (isRefused) {
                    continue;
                }

                possibleNodeInfos.add(node);

                OperationResult success = new OperationResult();
                success.id = stringId;
                success.name = node.nodeName;
                result.success.add(success);
            }
        }
        // 查询不到的节点：无权限或不存在
        if (!anomalys.isEmpty()) {
            for (String anomaly : anomalys) {
                OperationResult failed = new OperationResult();
                failed.id = anomaly;
                failed.msg = messages.format(ComponentsImplResource.NO_PERMISSION_OR_ENVIRONMENT_DOES_NOT_EXIST);
                result.failures.add(failed);
            }
        }
        return possibleNodeInfos;
    }

    /**
     * Maps the node's product ids to nginx servers, then maps each server's location id to the
     * name of the first location returned. A non-empty result means the node sits behind a load
     * balancer. productInfos must be non-null, and each location lookup must return at least one
     * entry.
     */
    private Set<String> findLoadBalancerNames(NodeInfo node) {
        Set<String> returnValue = new HashSet<>();
        List<ProductInfo> products = node.productInfos;
        List<String> productIds = new ArrayList<>();
        for (int i = 0; i < products.size(); i++) {
            productIds.add(String.valueOf(products.get(i).id));
        }
        List<NginxServerInfo> servers = nginxServerDao.getNginxServersByProductIds(productIds);
        for (int i = 0; i < servers.size(); i++) {
            List<NginxLocationInfo> locationInfoList = nginxLocationDao.getLocationInfo(String.valueOf(servers.get(i).locationid), "");
            NginxLocationInfo locationInfo = locationInfoList.get(0);
            returnValue.add(locationInfo.name);
        }
        return returnValue;
    }

    //没有UUID的nginx无法操作
    NodeInfoOperateFilter nginxUuidGuard = new NodeInfoOperateFilter() {
        @Override
        public FilterResult visit(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            if (!"NGINX".equals(node.resourceType)) {
                return FilterResult.NA;
            }
            if (StringUtils.isBlank(node.uuid)) {
                OperationResult failed = new OperationResult();
                failed.id = String.valueOf(node.id);
                failed.name = node.nodeName;
                failed.msg = messages.format(ComponentsImplResource.CURRENT_ENVIRONMENT_NOT_SUPPORT_OPERATION, messages.format(operation));
                result.failures.add(failed);
                return FilterResult.DENIED;
            }
            return FilterResult.ACCEPT;
        }
    };

    /**
     * Refuses every operation it guards for imported NGINX nodes, and other types get NA.
     * nodeSource must be non-null for NGINX nodes, because equals is called on it.
     */
    NodeInfoOperateFilter importedNginxFilter = new NodeInfoOperateFilter() {
        @Override
        public FilterResult visit(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            if (!"NGINX".equals(node.resourceType)) {
                return FilterResult.NA;
            }

            if (node.nodeSource.equals(NodeSource.IMPORTED)) {
                OperationResult failed = new OperationResult();
                failed.id = String.valueOf(node.id);
                failed.name = node.nodeName;
                failed.msg = messages.format(ComponentsImplResource.CURRENT_ENVIRONMENT_NOT_SUPPORT_OPERATION, messages.format(operation));
                result.failures.add(failed);
                return FilterResult.DENIED;
            }
            return FilterResult.ACCEPT;
        }
    };

    /**
     * PORTAL and NGINX nodes can only be operated on when userName is null, and any named user is
     * refused with NO_AUTHORITY. All other types get NA.
     */
    NodeInfoOperateFilter authorityFilter = new NodeInfoOperateFilter() {
        @Override
        public FilterResult visit(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            if (!"PORTAL".equals(node.resourceType) && !"NGINX".equals(node.resourceType)) {
                return FilterResult.NA;
            }
            if (userName != null) {
                OperationResult failed = new OperationResult();
                failed.id = String.valueOf(node.id);
                failed.name = node.nodeName;
                failed.msg = messages.format(ComponentsImplResource.NO_AUTHORITY);
                result.failures.add(failed);
                return FilterResult.DENIED;
            }
            return FilterResult.ACCEPT;
        }
    };

    /**
     * Checks only VM nodes and gives other types NA. A VM referenced by a load balancer is
     * refused, and the failure text appends each name after " :" followed by two spaces, in set
     * order. For example, names lb1 and lb2 give " :lb1  lb2  ".
     */
    NodeInfoOperateFilter loadBalancerFilter = new NodeInfoOperateFilter() {
        @Override
        public FilterResult visit(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            if (isVmNode(node)) {

                Set<String> loadBalancerNames = findLoadBalancerNames(node);
                if (CollectionUtils.isNotEmpty(loadBalancerNames)) {
                    OperationResult failed = new OperationResult();
                    failed.id = String.valueOf(node.id);
                    failed.name = node.nodeName;
                    //添加该节点接入的负载均衡名称
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(" :");
                    Iterator<String> itr = loadBalancerNames.iterator();
                    for (int i = 0; i < loadBalancerNames.size(); i++) {
                        stringBuffer.append(itr.next()).append("  ");
                    }
                    failed.msg = messages.format(ComponentsImplResource.NODE_JOIN_LOAD_BALANCER, messages) + stringBuffer.toString();
                    result.failures.add(failed);
                    return FilterResult.DENIED;
                }
                return FilterResult.ACCEPT;
            }
            return FilterResult.NA;
        }
    };
    /**
     * Any resolved status outside this set, such as DELETING or DEPLOYING, is refused. A paused VM
     * resolves to STOPPED and is therefore deletable.
     */
    NodeInfoOperateFilter deletableStatusFilter = new NodeInfoOperateFilter() {
        private Set<ProductStatus> allowedStatuses = Sets.newHashSet(ProductStatus.CREATE_FAILED
                , ProductStatus.NOT_FOUND, ProductStatus.REBOOTING, ProductStatus.RUNNING, ProductStatus.STARTING
                , ProductStatus.START_FAILED, ProductStatus.STOPPED, ProductStatus.STOPPING, ProductStatus.UNKNOWN);

        @Override
        public FilterResult visit(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            ProductStatus productStatus = resolveProductStatus(node);
            if (!allowedStatuses.contains(productStatus)) {
                OperationResult failed = new OperationResult();
                failed.id = String.valueOf(node.id);
                failed.name = node.nodeName;
                failed.msg = messages.format(ComponentsImplResource.ENVIRONMENT_NOT_SUPPORT_OPERATION, messages.format(operation));
                result.failures.add(failed);
                return FilterResult.DENIED;
            }
            return FilterResult.ACCEPT;
        }
    };

    /**
     * Requires the resolved status RUNNING. Because a paused VM resolves to STOPPED, it is refused
     * here.
     */
    NodeInfoOperateFilter runningFilter = new NodeInfoOperateFilter() {
        @Override
        public FilterResult visit(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            ProductStatus productStatus = resolveProductStatus(node);
            if (!ProductStatus.RUNNING.equals(productStatus)) {
                OperationResult failed = new OperationResult();
                failed.id = String.valueOf(node.id);
                failed.name = node.nodeName;
                failed.msg = messages.format(ComponentsImplResource.ENVIRONMENT_NOT_SUPPORT_OPERATION, messages.format(operation));
                result.failures.add(failed);
                return FilterResult.DENIED;
            }
            return FilterResult.ACCEPT;
        }
    };

    /**
     * Requires the resolved status STOPPED, which covers both stopped nodes and paused VMs.
     */
    NodeInfoOperateFilter stoppedFilter = new NodeInfoOperateFilter() {
        @Override
        public FilterResult visit(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            ProductStatus productStatus = resolveProductStatus(node);
            if (!ProductStatus.STOPPED.equals(productStatus)) {
                OperationResult failed = new OperationResult();
                failed.id = String.valueOf(node.id);
                failed.name = node.nodeName;
                failed.msg = messages.format(ComponentsImplResource.ENVIRONMENT_NOT_SUPPORT_OPERATION, messages.format(operation));
                result.failures.add(failed);
                return FilterResult.DENIED;
            }
            return FilterResult.ACCEPT;
        }
    };

    /**
     * Only STOPPED and START_FAILED pass, so a failed start can be retried through start.
     */
    NodeInfoOperateFilter startableFilter = new NodeInfoOperateFilter() {
        private Set<ProductStatus> allowedStatuses = Sets.newHashSet(
                ProductStatus.STOPPED, ProductStatus.START_FAILED);

        @Override
        public FilterResult visit(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            ProductStatus productStatus = resolveProductStatus(node);
            if (!allowedStatuses.contains(productStatus)) {
                OperationResult failed = new OperationResult();
                failed.id = String.valueOf(node.id);
                failed.name = node.nodeName;
                failed.msg = messages.format(ComponentsImplResource.ENVIRONMENT_NOT_SUPPORT_OPERATION, messages.format(operation));
                result.failures.add(failed);
                return FilterResult.DENIED;
            }
            return FilterResult.ACCEPT;
        }
    };

    /**
     * Used by pause, resume and restart. A cluster root proceeds only when every member resolves
     * to RUNNING or STOPPED.
     */
    ClusterOperateFilter pausableClusterFilter = new ClusterOperateFilter() {
        private Set<ProductStatus> allowedStatuses = Sets.newHashSet(
                ProductStatus.RUNNING, ProductStatus.STOPPED);

        @Override
        FilterResult visitCluster(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            return checkClusterChildren(node, allowedStatuses, result, passed, operation);
        }
    };

    /**
     * Used by stop. A cluster root proceeds when every member is RUNNING, STOPPING or STOPPED.
     */
    ClusterOperateFilter stoppableClusterFilter = new ClusterOperateFilter() {
        private Set<ProductStatus> allowedStatuses = Sets.newHashSet(
                ProductStatus.RUNNING, ProductStatus.STOPPING, ProductStatus.STOPPED);

        @Override
        FilterResult visitCluster(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            return checkClusterChildren(node, allowedStatuses, result, passed, operation);
        }
    };

    /**
     * Used by start. Members may be RUNNING, STARTING, START_FAILED or STOPPED, so a partly
     * running cluster can still be started.
     */
    ClusterOperateFilter startableClusterFilter = new ClusterOperateFilter() {
        private Set<ProductStatus> allowedStatuses = Sets.newHashSet(
                ProductStatus.RUNNING, ProductStatus.STARTING, ProductStatus.START_FAILED, ProductStatus.STOPPED);

        @Override
        FilterResult visitCluster(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            return checkClusterChildren(node, allowedStatuses, result, passed, operation);
        }
    };

    /**
     * Used by delete. Each member must resolve to one of the same statuses that
     * deletableStatusFilter allows for single nodes.
     */
    ClusterOperateFilter deletableClusterFilter = new ClusterOperateFilter() {
        private Set<ProductStatus> allowedStatuses = Sets.newHashSet(
                ProductStatus.CREATE_FAILED, ProductStatus.NOT_FOUND, ProductStatus.REBOOTING,
                ProductStatus.RUNNING, ProductStatus.STARTING, ProductStatus.STOPPED, ProductStatus.STOPPING,
                ProductStatus.START_FAILED, ProductStatus.UNKNOWN);

        @Override
        FilterResult visitCluster(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            return checkClusterChildren(node, allowedStatuses, result, passed, operation);
        }
    };

    /**
     * All or nothing: the first member outside the allowed set refuses the whole cluster with one
     * failure under the root's id, and no member is added. When every member passes, members whose
     * parentId is not -1 are added to passed so the caller acts on them along with the root.
     * getClusterTopology expects this list to contain the root too, which the -1 check excludes.
     * Members are read with no user restriction.
     */
    NodeInfoOperateFilter.FilterResult checkClusterChildren(NodeInfo parent, Set<ProductStatus> allowedChildStatuses,
                                      BatchOperationResult result, Set<NodeInfo> passed, ComponentsImplResource operation) {
        List<NodeInfo> children = getNodesByParentId(String.valueOf(parent.id));
        for (NodeInfo child : children) {
            ProductStatus status = resolveProductStatus(child);
            if (!allowedChildStatuses.contains(status)) {
                OperationResult failed = new OperationResult();
                failed.id = String.valueOf(parent.id);
                failed.name = parent.nodeName;
                failed.msg = messages.format(ComponentsImplResource.CLUSTER_NOT_SUPPORT_OPERATION, messages.format(operation));
                result.failures.add(failed);
                return NodeInfoOperateFilter.FilterResult.DENIED;
            }
        }

        for (NodeInfo child : children) {
            if (child.parentId != -1) {
                passed.add(child);
            }
        }
        return NodeInfoOperateFilter.FilterResult.ACCEPT;
    }

    /**
     * Applies cluster checks only to cluster roots, meaning type CLUSTER with parentId -1. Members
     * and all other types get NA.
     */
    static abstract class ClusterOperateFilter implements NodeInfoOperateFilter {

        @Override
        public FilterResult visit(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            if ("CLUSTER".equals(node.resourceType) && node.parentId == -1) {
                return visitCluster(result, node, userName, passed, operation);
            }
            return FilterResult.NA;
        }

        abstract FilterResult visitCluster(BatchOperationResult result, NodeInfo node,
                                           String userName, Set<NodeInfo> passed, ComponentsImplResource operation);
    }

    /**
     * An empty result list gives a failed MethodResult with the no-permission message. The
     * queryNodes page is dereferenced directly, so the node API must return a page. The
     * virtualization call receives the requested nodeId and the stored uuid.
     */
    @Override
    public MethodResult associateFloatingIP(String nodeId, String userName) {
        MethodResult result = new MethodResult();
        QueryNodesRequest request = new QueryNodesRequest();
        request.ids = new String[]{nodeId};
        request.userName = userName;
        List<NodeInfo> nodes = nodeApi.queryNodes(request).getList();
        if (CollectionUtils.isEmpty(nodes)) {
            result.isSucceed = false;
            result.msg = messages.format(ComponentsImplResource.NO_PERMISSION_OR_ENVIRONMENT_DOES_NOT_EXIST);
            return result;
        }
        NodeInfo node = nodes.get(0);
        return virtualization().associateIP(nodeId, node.uuid);
    }

    /**
     * Same lookup as associateFloatingIP. The removal is passed the node's stored floating IP and
     * uuid.
     */
    @Override
    public MethodResult removeFloatingIP(String nodeId, String userName) {
        MethodResult result = new MethodResult();
        QueryNodesRequest request = new QueryNodesRequest();
        request.ids = new String[]{nodeId};
        request.userName = userName;
        List<NodeInfo> nodes = nodeApi.queryNodes(request).getList();
        if (CollectionUtils.isEmpty(nodes)) {
            result.isSucceed = false;
            result.msg = messages.format(ComponentsImplResource.NO_PERMISSION_OR_ENVIRONMENT_DOES_NOT_EXIST);
            return result;
        }
        NodeInfo node = nodes.get(0);
        return virtualization().removeFloatingIP(nodeId, node.floatIp, node.uuid);
    }

    /**
     * Imports an existing machine by IP. An IP already registered is refused, the virtualization
     * layer is asked for the machine, and the record is filled in as a standalone imported node
     * with parentId -1, spec MEDIUM and count 1. A null entity returns a result whose isSucceed
     * keeps its default. On success the IP is marked ASSIGNED, real-time monitoring is registered
     * under the new id, and that id is returned in msg.
     */
    @Override
    public MethodResult addNodeInfo(AddNodeInfoEntity addNodeInfoEntity) {
        MethodResult methodResult = new MethodResult();
        if (addNodeInfoEntity == null) {
            return methodResult;
        }
        NodeInfo existNode = nodeApi.getNodeByIP(addNodeInfoEntity.ip);
        if (existNode != null) {
            methodResult.msg = messages.format(ComponentsImplResource.VM_EXIST, addNodeInfoEntity.ip);
            return methodResult;
        }

        NodeInfo node = virtualization().getNodeInfo(addNodeInfoEntity.ip);
        if (node == null) {
            methodResult.msg = "Not supported";
            return methodResult;
        }
        // A machine the platform knows but reports without an IP is treated as not existing.
        if (StringUtils.isBlank(node.ip)) {
            methodResult.msg = messages.format(ComponentsImplResource.ENVIRONMENT_DOES_NOT_EXIST);
            return methodResult;
        }
        node.hireDays = 0;
        node.nodeCount = 1;
        node.nodeSpec = "MEDIUM";
        node.parentId = -1;
        node.userName = addNodeInfoEntity.userName;
        node.password = addNodeInfoEntity.password;
        node.nodeSource = NodeSource.IMPORTED;
        node.resourceType = addNodeInfoEntity.resourceType;
        node.createTime = System.currentTimeMillis();
        node.updateTime = System.currentTimeMillis();
        List<ProductInfo> products = buildProductInfos(addNodeInfoEntity.address, addNodeInfoEntity.ip, addNodeInfoEntity.resourceType);
        node.productInfos = products;
        node.productPath = addNodeInfoEntity.productPath;
        if (StringUtils.isNotBlank(addNodeInfoEntity.description)) {
            node.description = addNodeInfoEntity.description;
        }
        // The OS reported by the virtualization layer is kept unless it is null or UNKNOWN.
        if (node.operatingSystem == null || StringUtils.isBlank(node.operatingSystem.name())
                || OperatingSystem.UNKNOWN.equals(node.operatingSystem)) {
            node.operatingSystem = addNodeInfoEntity.operatingSystem;  //使用向导中填写的操作系统类型信息
        }
        int nodeId = nodeApi.addNode(node);
        networkApi.updateIPStatus(node.ip, IPStatus.ASSIGNED);
        MonitorEntity monitorEntity = new MonitorEntity();
        monitorEntity.id = String.valueOf(nodeId);
        monitorEntity.uuids = new String[]{node.uuid};
        monitorApi.addNodeRealTimeMonitor(monitorEntity);
        methodResult.isSucceed = true;
        methodResult.msg = monitorEntity.id;
        return methodResult;
    }

    @Override
    public List<VMInfo> getVirtualPlatformVMInfos() {
        QueryVMsRequest request = new QueryVMsRequest();
        request.pageSize = -1;
        //get all vms from the virtualization platform
        Page<VMInfo> page = virtualization().queryVMs(request);
        if (page != null && page.getList().size() != 0) {
            List<VMInfo> vmList = Lists.newArrayList();
            for (VMInfo vm : page.getList()) {
                if (StringUtils.isNotBlank(vm.ip) && vm.ip.matches(ipPattern)
                        && nodeApi.getNodeByIP(vm.ip) == null
                        && appDao.checkAppIP(vm.ip)) {
                    if (StringUtils.isBlank(vm.name)) {
                        vm.name = vm.ip;
                    }
                    vmList.add(vm);
                }
            }
            return vmList;
        }
        return Lists.newArrayList();
    }

    //为添加的节点构造productInfo
    private List<ProductInfo> buildProductInfos(String address, String ip, String resourceType) {
        // VM types get one product per app of the template named by resourceType, each RUNNING at
        // an address built by Tool.getVMAddress from the app's protocol, port and context path
        // plus the ip. A template without apps gives an empty list. Non-VM types get a single
        // RUNNING product at the supplied address, named after the type.
        List<ProductInfo> products = Lists.newArrayList();
        if (isVmResourceType(resourceType)) {
            TemplateInfo templateInfo = templateApi.getTemplateInfo(resourceType);
            preconditions.checkNull(templateInfo, ComponentsImplResource.NO_FOUND_TEMPLATE, resourceType);
            AppServiceInfo[] servReferenceInfos = templateInfo.relatedInfo.apps;
            if (servReferenceInfos == null || servReferenceInfos.length == 0) {
                return products;
            }
            for (int j = 0; j < servReferenceInfos.length; j++) {
                AppServiceInfo servReferenceInfo = servReferenceInfos[j];
                String addr = Tool.getVMAddress(servReferenceInfo.protocol, servReferenceInfo.port, ip, servReferenceInfo.contextPath, resourceType);
                ProductInfo product = new ProductInfo(addr, ProductStatus.RUNNING, servReferenceInfo.name);
                products.add(product);

            }
        } else {
            products.add(new ProductInfo(address, ProductStatus.RUNNING, resourceType));
        }
        return products;
    }

    /**
     * Marks clusterId as a built cluster with parentId "0", then points each node at clusterId
     * before queuing BuildClusterTask. getClusterTopology treats any parentId below 1, including
     * this 0, as the root. These record updates are made before the task is queued, and this
     * method does not revert them.
     */
    @Override
    public boolean buildCluster(String clusterId, String[] nodeIds) {
        if (ArrayUtils.isEmpty(nodeIds) || StringUtils.isBlank(clusterId)) {
            return false;
        }
        nodeApi.updateClusterSource(clusterId, ClusterSource.BUILDED);
        nodeApi.updateParentId(clusterId, "0");
        for (String nodeId : nodeIds) {
            nodeApi.updateParentId(nodeId, clusterId);
        }
        TransactionStepSetting mss = new TransactionStepSetting();
        mss.description = new LocaleMessage(ComponentsImplResource.BUILD_CLUSTER, "");
        mss.taskCount = 1;

        TransactionSetting ms = new TransactionSetting();
        ms.description = new LocaleMessage(ComponentsImplResource.BUILD_CLUSTER, "");
        ms.stepSettings = new TransactionStepSetting[]{mss};

        BuildClusterTask task = new BuildClusterTask(clusterId, nodeIds);
        taskExecutor.createTransaction(ms, task);
        return true;
    }

    /**
     * Resets only the cluster's own parentId to "0" before queuing DissolveClusterTask. Member
     * parent ids are not changed here.
     */
    @Override
    public boolean dissolveCluster(String clusterId) {
        if (StringUtils.isBlank(clusterId)) {
            return false;
        }
        nodeApi.updateParentId(clusterId, "0");
        TransactionStepSetting mss = new TransactionStepSetting();
        mss.description = new LocaleMessage(ComponentsImplResource.DISSOLVE_CLUSTER, "");
        mss.taskCount = 1;

        TransactionSetting ms = new TransactionSetting();
        ms.description = new LocaleMessage(ComponentsImplResource.DISSOLVE_CLUSTER, "");
        ms.stepSettings = new TransactionStepSetting[]{mss};

        DissolveClusterTask task = new DissolveClusterTask(clusterId);
        taskExecutor.createTransaction(ms, task);
        return true;
    }

    /**
     * Admits only nodes whose source is IMPORTED, so remove never touches created nodes.
     */
    NodeInfoOperateFilter importedSourceFilter = new NodeInfoOperateFilter() {
        private Set<NodeSource> allowedSources = Sets.newHashSet(NodeSource.IMPORTED);

        @Override
        public FilterResult visit(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed, ComponentsImplResource operation) {
            NodeSource nodeSource = node.nodeSource;
            if (!allowedSources.contains(nodeSource)) {
                OperationResult failed = new OperationResult();
                failed.id = String.valueOf(node.id);
                failed.name = node.nodeName;
                failed.msg = messages.format(ComponentsImplResource.CURRENT_ENVIRONMENT_NOT_SUPPORT_OPERATION, messages.format(operation));
                result.failures.add(failed);
                return FilterResult.DENIED;
            }
            return FilterResult.ACCEPT;
        }
    };

    /**
     * Unregisters imported nodes without any virtualization call and with no user scope. For each
     * accepted node it removes Zabbix monitoring, returns the IP to NON_ASSIGNED and drops the
     * real-time monitor. After that loop, all accepted records are deleted in one call.
     */
    @Override
    public BatchOperationResult remove(String[] nodeIds) {
        BatchOperationResult result = initResult(nodeIds);
        if (!result.isSucceed) {
            return result;
        }
        Set<NodeInfo> toDoNodes = filterNodes(nodeIds, null, result, ComponentsImplResource.OPERATE_REMOVE,
                importedSourceFilter);
        Set<String> forDbUpdateIds = Sets.newHashSet();
        if (!toDoNodes.isEmpty()) {
            for (NodeInfo node : toDoNodes) {
                String nodeId = String.valueOf(node.id);
                forDbUpdateIds.add(nodeId);
                zabbixComponent.removeFromZabbix(nodeId);
                networkApi.updateIPStatus(node.ip, IPStatus.NON_ASSIGNED);
                MonitorEntity monitorEntity = new MonitorEntity();
                monitorEntity.id = String.valueOf(nodeId);
                monitorEntity.uuids = new String[]{node.uuid};
                monitorApi.removeRealTimeMonitor(monitorEntity);
            }
        }
        if (!forDbUpdateIds.isEmpty()) {
            nodeIds = forDbUpdateIds.toArray(new String[forDbUpdateIds.size()]);
            nodeApi.delete(nodeIds);
        }
        return result;
    }

    /**
     * A request with no productInfos and a changed cpu or memory is treated as a resize, which is
     * allowed only from STOPPED. RESIZING and RESIZED get their own message. The resize marks the
     * node RESIZING and DEPLOYING, resizes with the old disk size, then sets both statuses to
     * STOPPED. Example: a stopped node with 2 CPUs asked for 4 is resized before saving, while
     * unchanged cpu and memory go straight to updateNodeInfo. Every request that passes the lookup
     * ends in updateNodeInfo.
     */
    @Override
    public MethodResult modifyNodeInfo(String userName, NodeInfo nodeInfo) {
        MethodResult result = new MethodResult();
        QueryNodesRequest request = new QueryNodesRequest();
        request.ids = new String[]{String.valueOf(nodeInfo.id)};
        request.userName = userName;
        List<NodeInfo> nodes = nodeApi.queryNodes(request).getList();
        if (CollectionUtils.isEmpty(nodes)) {
            result.isSucceed = false;
            result.msg = messages.format(ComponentsImplResource.NO_PERMISSION_OR_ENVIRONMENT_DOES_NOT_EXIST);
            return result;
        }
        NodeInfo oldNode = nodes.get(0);
        //productInfo为空认为不是更改应用
        if (CollectionUtils.isEmpty(nodeInfo.productInfos)
                && (oldNode.cpu != nodeInfo.cpu || oldNode.memory != nodeInfo.memory)) {
            if (oldNode.nodeStatus == NodeStatus.RESIZING || oldNode.nodeStatus == NodeStatus.RESIZED) {
                result.isSucceed = false;
                result.msg = messages.format(ComponentsImplResource.RESIZE_NODESTATUS_RESIZING, oldNode.nodeStatus);
                return result;
            } else if (oldNode.nodeStatus != NodeStatus.STOPPED) {
                result.isSucceed = false;
                result.msg = messages.format(ComponentsImplResource.RESIZE_NODESTATUS_STOPPED);
                return result;
            }
            ResourceRequired resourceRequired = new ResourceRequired();
            resourceRequired.requiredCPU = nodeInfo.cpu;
            resourceRequired.requiredMEM = nodeInfo.memory;
            resourceRequired.requiredDisk = oldNode.disk;
            nodeApi.updateNodeStatusIfNot(String.valueOf(nodeInfo.id), NodeStatus.RESIZING);
            nodeApi.updateProductStatus(new String[]{String.valueOf(nodeInfo.id)}, ProductStatus.DEPLOYING);
            virtualization().resizeVM(oldNode.uuid, resourceRequired);
            nodeApi.updateNodeStatusIfNot(String.valueOf(nodeInfo.id), NodeStatus.STOPPED);
            nodeApi.updateProductStatus(new String[]{String.valueOf(nodeInfo.id)}, ProductStatus.STOPPED);
        }
        result.isSucceed = nodeApi.updateNodeInfo(nodeInfo);
        return result;
    }

    /**
     * Returns null when the node is not visible to userName; otherwise the VM is looked up by the
     * stored uuid.
     */
    @Override
    public VMInfo getVirtualizationNodeName(String nodeId, String userName) {

        NodeInfo node = nodeApi.getNodeById(userName, nodeId);
        if (node == null) {
            return null;
        }

        return virtualization().queryVM(node.uuid);
    }

    /**
     * Returns null when the node is not visible to userName or has no uuid, because the VNC URL is
     * keyed by uuid.
     */
    @Override
    public String getVNCUrl(String userName, String nodeId) {
        NodeInfo node = nodeApi.getNodeById(userName, nodeId);
        if (node == null || StringUtils.isBlank(node.uuid)) {
            return null;
        }
        return virtualization().getVNCUrl(node.uuid);
    }

    /**
     * Credentials are stored only if they obtain a token from the node at this moment. An empty
     * response, or any exception including a missing address, returns false and stores nothing.
     * Otherwise the existing record is updated, or a new one is inserted when none exists.
     */
    @Override
    public boolean updateNodeAuthorizationInfo(String userName, NodeAuthorizationInfo nodeAuthorizationInfo) {
        NodeInfo node = nodeApi.getNodeById(userName, nodeAuthorizationInfo.getNodeId());
        if (node == null) {
            return false;
        }
        try {
            String response = requestSecurityToken(node, nodeAuthorizationInfo);
            if (StringUtils.isEmpty(response)) {
                return false;
            }
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            return false;
        }

        if (nodeApi.getNodeAuthorizationInfo(nodeAuthorizationInfo.getNodeId()) != null) {
            return nodeApi.updateNodeAuthorizationInfo(nodeAuthorizationInfo);
        } else {
            return nodeApi.insertNodeAuthorizationInfo(nodeAuthorizationInfo);
        }
    }

    @Override
    public NodeAuthorizationInfo getNodeAuthorizationInfo(String nodeId) {
        return nodeApi.getNodeAuthorizationInfo(nodeId);
    }

    /**
     * Distinguishes three failures by message: a node not visible to the user, a node with no
     * stored credentials, and credentials that fail to obtain a token. An empty response and an
     * exception share the last message.
     */
    @Override
    public MethodResult verifyNodeAuthorizationInfo(String userName, String nodeId) {
        MethodResult result = new MethodResult();
        NodeInfo node = nodeApi.getNodeById(userName, nodeId);
        if (node == null) {
            result.msg = messages.format(ComponentsImplResource.NO_PERMISSION_OR_ENVIRONMENT_DOES_NOT_EXIST);
            return result;
        }
        NodeAuthorizationInfo authorizationInfo = nodeApi.getNodeAuthorizationInfo(nodeId);
        if (authorizationInfo == null) {
            result.msg = messages.format(ComponentsImplResource.GIS_ENVIRONMENT_NO_AUTHORIZATION);
            return result;
        }

        try {
            String response = requestSecurityToken(node, authorizationInfo);
            if (StringUtils.isNotEmpty(response)) {
                result.isSucceed = true;
            } else {
                result.msg = messages.format(ComponentsImplResource.GIS_ENVIRONMENT_AUTHORIZATION_UNAVAILABLE);
            }
        } catch (Exception e) {
            result.msg = messages.format(ComponentsImplResource.GIS_ENVIRONMENT_AUTHORIZATION_UNAVAILABLE);
            log.debug(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Throws IllegalStateException when no credentials are stored. IOException from the HTTP call
     * propagates, and null comes back when the service answers with a status other than 200.
     */
    @Override
    public String getSecurityToken(NodeInfo node) throws IOException {
        NodeAuthorizationInfo nodeAuthorizationInfo = nodeApi.getNodeAuthorizationInfo(String.valueOf(node.id));
        if (nodeAuthorizationInfo == null) {
            throw new IllegalStateException();
        }
        return requestSecurityToken(node, nodeAuthorizationInfo);
    }

    /**
     * Returns the first non-blank product address in list order, or null when there are no
     * products or none has an address.
     */
    @Override
    public String getAddress(NodeInfo nodeInfo) {
        List<ProductInfo> products = nodeInfo.productInfos;
        if (products == null || products.size() == 0) {
            return null;
        }
        for (ProductInfo product : products) {
            if (StringUtils.isNotBlank(product.address)) {
                return product.address;
            }
        }
        return null;
    }

    @Override
    public List<String> getNodeAddress(String[] nodeIds) {
        return nodeApi.getAddressByNodeIds(nodeIds);
    }

    /**
     * POSTs the stored credentials to the node's token service with an expiration of 60. The
     * response body is returned only for status 200, and null is returned otherwise. A blank node
     * address throws IllegalStateException, which both authorization callers turn into a failure.
     */
    private String requestSecurityToken(NodeInfo node, NodeAuthorizationInfo nodeAuthorizationInfo) throws IOException {
        String address = getAddress(node);
        if (StringUtils.isBlank(address)) {
            throw new IllegalStateException();
        }
        String url = address + "/services/security/tokens.json";
        HttpPost post = new HttpPost(url);
        // In ExtendedMessageFormat, '{' and '}' are literal braces, so the body reads
        // {"userName":"u","password":"p","expiration":60}. Both values are JSON-escaped, so a
        // quote inside a password is sent as \".
        String strJson = ExtendedMessageFormat.format("'{'\"userName\":\"{0}\",\"password\":\"{1}\",\"expiration\":{2}'}'",
                new Object[]{StringEscapeUtils.escapeJson(nodeAuthorizationInfo.getUserName()),
                        StringEscapeUtils.escapeJson(nodeAuthorizationInfo.getPassword()), 60});
        StringEntity entity = new StringEntity(strJson, contentType);
        post.setEntity(entity);
        post.setHeader("Content-Type", MediaType.JSON_UTF_8.toString());
        HttpResponse response = httpClient.execute(post);
        if (response != null) {
            HttpEntity responseEntity = response.getEntity();
            try {
                if (responseEntity != null && response.getStatusLine().getStatusCode() == 200) {
                    return EntityUtils.toString(responseEntity, Charsets.UTF_8);
                }
            } finally {
                // The entity is consumed in finally, on both the 200 and the non-200 paths, so the
                // underlying connection is released back to the HttpClient.
                EntityUtils.consumeQuietly(responseEntity);
            }
        }
        return null;
    }
}
