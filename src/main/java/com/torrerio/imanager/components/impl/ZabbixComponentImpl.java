/*
 * Connects node and application records to a Zabbix server by creating, removing and querying
 * Zabbix hosts, host groups, web scenarios and triggers. Node data comes from the injected Node
 * service. Zabbix work goes either through the Zabbix helper or as raw JSON-RPC requests that the
 * executor sends to the config's server URI and that call parses. Each node and each cluster
 * member maps to a host named by hostNameOf, placed in the default group and in a per-node group
 * named by nodeGroupName, so adding, removing and querying all rely on those two functions.
 * Methods that change Zabbix or the config run under the instance lock.
 */
package com.torrerio.imanager.components.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.net.InetAddresses;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.OperatingSystem;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.ProductInfo;
import com.torrerio.icloud.commontypes.QueryNodesRequest;
import com.torrerio.icloud.commontypes.ZabbixConfig;
import com.torrerio.icloud.commontypes.ZabbixHost;
import com.torrerio.icloud.commontypes.ZabbixHostEntity;
import com.torrerio.icloud.commontypes.ZabbixHostGroupInfo;
import com.torrerio.icloud.commontypes.ZabbixHostInfo;
import com.torrerio.icloud.commontypes.ZabbixTriggerInfo;
import com.torrerio.imanager.commontypes.ZabbixArrayRequest;
import com.torrerio.imanager.commontypes.ZabbixAuthentication;
import com.torrerio.imanager.commontypes.ZabbixHostGroup;
import com.torrerio.imanager.commontypes.ZabbixHostInterface;
import com.torrerio.imanager.commontypes.ZabbixHostInterfaceType;
import com.torrerio.imanager.commontypes.ZabbixMapRequest;
import com.torrerio.imanager.commontypes.ZabbixRequest;
import com.torrerio.imanager.commontypes.ZabbixResponse;
import com.torrerio.imanager.commontypes.ZabbixStatus;
import com.torrerio.imanager.commontypes.ZabbixTemplate;
import com.torrerio.imanager.commontypes.ZabbixTriggerPriority;
import com.torrerio.imanager.commontypes.ZabbixWebScenarioInfo;
import com.torrerio.imanager.commontypes.ZabbixWebScenarioStepInfo;
import com.torrerio.imanager.components.ZabbixComponent;
import com.torrerio.imanager.impl.ZabbixProxyContainer;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.imanager.impl.resource.MonitorMisi18nResource;
import com.torrerio.imanager.zabbix.Zabbix;
import com.torrerio.imanager.zabbix.ZabbixRequestExecutor;
import com.torrerio.imanager.zabbix.fastjson.ZabbixJSON;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZabbixComponentImpl implements ZabbixComponent {

    private static Logger log = LoggerFactory.getLogger(ZabbixComponentImpl.class);
    private static MessageConveyor<ComponentsImplResource> messages =
        new MessageConveyor<>(ComponentsImplResource.class);
    private static MessageConveyor<MonitorMisi18nResource> monitorMessages =
        new MessageConveyor<>(MonitorMisi18nResource.class);
    /**
     * Type token used by call to parse any response whose result is a list of JSON objects.
     */
    private static final TypeReference<ZabbixResponse<List<JSONObject>>> objectListResponseType =
        new TypeReference<ZabbixResponse<List<JSONObject>>>() {
        };

    /**
     * Every node host joins this group, and it is also the product group name used when a node has
     * no resourceType.
     */
    private static final String hostGroupName = "imanager group";
    private static final String windowsTemplateName = "SuperMap Host Windows Template";
    private static final String linuxTemplateName = "SuperMap Host Linux Template";
    private static final String proxyName = "iManager Proxy";
    /**
     * Agent port string placed on each agent interface this class creates.
     */
    private static final String agentPort = "10050";
    /**
     * Gives the host and group name of a node with a blank hostName, e.g. id 42 becomes "node_42".
     */
    private static final String nodeHostPrefix = "node_";
    /**
     * Filled positionally with the host name and the scenario name, e.g. host "app1" and scenario
     * "iserver" give "{app1:web.test.fail[iserver].last()}>0", which fires when the scenario's
     * last failed-step value is above zero.
     */
    private static final String productTriggerExpression = "{%1$s:web.test.fail[%2$s].last()}>0";
    /**
     * Fields requested in host.get calls; stateOf and toHostInfos read status, available, host and
     * name from them.
     */
    private static final String[] hostOutput = {"hostid", "host", "name", "status", "available"};
    private static final String[] groupOutput = {"groupid", "name"};
    /**
     * Compared with a host's status field; any other status means the host is not monitored and
     * stateOf skips it.
     */
    private static final String MONITORED = "0";
    /**
     * Compared with a trigger's value field to tell a trigger in problem state from one that is
     * OK.
     */
    private static final String PROBLEM = "1";
    /**
     * Return codes of checkState; the available and unavailable codes match the host availability
     * codes that stateOf parses, and 0 is also the fallback for a missing or non-numeric code.
     */
    private static final int NOT_MONITORED_STATE = -1;
    private static final int UNKNOWN_STATE = 0;
    private static final int AVAILABLE_STATE = 1;
    private static final int UNAVAILABLE_STATE = 2;

    /**
     * Injected through the setters below and required by the methods that use them;
     * zabbixProxyContainer may stay null, which turns off proxied monitoring.
     */
    private Zabbix zabbix;
    private ZabbixRequestExecutor executor;
    /**
     * Shared mutable settings; call and deleteGroupQuietly read its server URI on each request,
     * and only updateZabbixConfig changes it.
     */
    private com.torrerio.imanager.commontypes.ZabbixConfig config;
    private ZabbixAuthentication authentication;
    private Node node;
    private ZabbixProxyContainer zabbixProxyContainer;

    public void setZabbix(Zabbix zabbix) {
        this.zabbix = zabbix;
    }

    public void setExecuter(ZabbixRequestExecutor executer) {
        this.executor = executer;
    }

    public void setConfig(com.torrerio.imanager.commontypes.ZabbixConfig config) {
        this.config = config;
    }

    public void setAuthentication(ZabbixAuthentication authentication) {
        this.authentication = authentication;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public void setZabbixProxyContainer(ZabbixProxyContainer zabbixProxyContainer) {
        this.zabbixProxyContainer = zabbixProxyContainer;
    }

    @Override
    public synchronized ZabbixConfig getZabbixConfig() {
        ZabbixConfig result = new ZabbixConfig();
        result.setServerUri(config.getServerUri());
        result.setUserName(config.getUserName());
        return result;
    }

    @Override
    public synchronized boolean updateZabbixConfig(ZabbixConfig zabbixConfig) {
        if (zabbixConfig == null || StringUtils.isBlank(zabbixConfig.getServerUri())) {
            return false;
        }
        com.torrerio.imanager.commontypes.ZabbixConfig candidate = new com.torrerio.imanager.commontypes.ZabbixConfig();
        candidate.setServerUri(StringUtils.trim(zabbixConfig.getServerUri()));
        candidate.setUserName(zabbixConfig.getUserName());
        // A null password keeps the stored one, so a client can change the URI or user name
        // without sending the password again; an empty string is taken as a new password.
        candidate.setPassword(zabbixConfig.getPassword() == null ? config.getPassword() : zabbixConfig.getPassword());
        try {
            // Logs in with the candidate first; on any IO or runtime failure the shared config
            // stays as it was.
            authentication.updateAuth(candidate);
        } catch (IOException | RuntimeException e) {
            log.warn("login to zabbix {} failed: {}", candidate.getServerUri(), e.getMessage());
            log.debug(e.getMessage(), e);
            return false;
        }
        config.setServerUri(candidate.getServerUri());
        config.setUserName(candidate.getUserName());
        config.setPassword(candidate.getPassword());
        return true;
    }

    @Override
    public CommonResponse addToZabbix(String nodeId) {
        return addToZabbix(nodeId, null);
    }

    /**
     * userName: null for an administrator; otherwise the node must be visible to that user.
     */
    @Override
    public synchronized CommonResponse addToZabbix(String nodeId, String userName) {
        // A non-numeric id or a node hidden from this user yields null and a failure response
        // without any Zabbix call.
        NodeInfo nodeInfo = findNode(nodeId, userName);
        if (nodeInfo == null) {
            return nodeAbsent(userName);
        }
        try {
            ZabbixHostGroup defaultGroup = zabbix.getHostGroup(hostGroupName);
            ZabbixHostGroup nodeGroup = zabbix.getHostGroup(nodeGroupName(nodeInfo));
            List<ZabbixHostGroup> groups = Lists.newArrayList(defaultGroup);
            // When the node group resolves to the default group itself, it is added only once, so
            // the host is not listed twice.
            if (!StringUtils.equals(defaultGroup.getGroupid(), nodeGroup.getGroupid())) {
                groups.add(nodeGroup);
            }
            // Host names already in the node group are counted as done and not recreated, so
            // calling this again for the same node does not duplicate its hosts.
            Set<String> monitored = hostNames(hostsInGroup(nodeGroup.getGroupid()));
            // The proxy id is looked up only when a proxy container is configured; isProxied is
            // false otherwise, so the null is never used.
            String proxyId = zabbixProxyContainer == null ? null : zabbix.getProxyId(proxyName);
            // Caches templates per template name for this call, so each template is fetched at
            // most once; an absent template is cached as null.
            Map<String, List<ZabbixTemplate>> templates = Maps.newHashMap();
            int count = 0;
            for (NodeInfo vm : nodeAndMembers(nodeInfo)) {
                String hostName = hostNameOf(vm);
                if (monitored.contains(hostName)) {
                    count++;
                    continue;
                }
                boolean proxied = isProxied(vm);
                ZabbixHostInterface hostInterface = agentInterface(vm, proxied);
                // A member with neither a proxy uuid nor an IP address is skipped and not counted.
                if (hostInterface == null) {
                    log.warn("node {}({}) has no address to monitor", vm.nodeName, vm.id);
                    continue;
                }
                // A same-named host outside the node group is deleted and recreated, so it ends up
                // in these groups with the right template and interface.
                String existingHostId = zabbix.getHostId(hostName);
                if (StringUtils.isNotEmpty(existingHostId)) {
                    zabbix.deleteHost(existingHostId);
                }
                // Only WINDOWS picks the Windows template; any other value, including null, picks
                // the Linux one.
                String templateName = vm.operatingSystem == OperatingSystem.WINDOWS ? windowsTemplateName
                    : linuxTemplateName;
                if (!templates.containsKey(templateName)) {
                    templates.put(templateName, getTemplates(templateName));
                }
                zabbix.createHost(hostName, Lists.newArrayList(hostInterface), groups, templates.get(templateName),
                    null, proxied ? proxyId : null);
                count++;
            }
            // Nothing was found or created, e.g. a node and all its members lack addresses; the
            // node group is removed if empty and the failure names the "ip" parameter.
            if (count == 0) {
                deleteGroupQuietly(nodeGroup.getGroupid());
                return response(false, messages.format(ComponentsImplResource.PARAMETER_ILLEGAL, "ip"));
            }
            return response(true, null);
        } catch (IOException | RuntimeException e) {
            log.warn("add node {} to zabbix failed: {}", nodeId, e.getMessage());
            log.debug(e.getMessage(), e);
            return response(false, e.getMessage());
        }
    }

    @Override
    public int checkState(String host) {
        if (StringUtils.isBlank(host)) {
            return NOT_MONITORED_STATE;
        }
        try {
            NodeInfo nodeInfo = NumberUtils.isDigits(host) ? node.getNodeById(null, host) : null;
            List<JSONObject> hosts = nodeInfo != null ? hostsOfNode(nodeInfo)
                : hostsByName(Collections.singletonList(host));
            return stateOf(hosts);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public CommonResponse removeFromZabbix(String nodeId) {
        return removeFromZabbix(nodeId, null);
    }

    /**
     * userName: null for an administrator; otherwise the node must be visible to that user.
     */
    @Override
    public synchronized CommonResponse removeFromZabbix(String nodeId, String userName) {
        NodeInfo nodeInfo = findNode(nodeId, userName);
        if (nodeInfo == null) {
            return nodeAbsent(userName);
        }
        try {
            List<JSONObject> hosts = hostsOfNode(nodeInfo);
            // Skips the delete call when the node has no hosts, so an unmonitored node still gives
            // a success response.
            if (!hosts.isEmpty()) {
                List<String> hostIds = Lists.newArrayList();
                for (JSONObject host : hosts) {
                    hostIds.add(host.getString("hostid"));
                }
                zabbix.deleteHost(hostIds.toArray(new String[hostIds.size()]));
            }
            // Looked up after the hosts are gone, so deleteGroupQuietly sees an empty group and
            // removes it.
            JSONObject nodeGroup = findGroupByName(nodeGroupName(nodeInfo));
            if (nodeGroup != null) {
                deleteGroupQuietly(nodeGroup.getString("groupid"));
            }
            return response(true, null);
        } catch (IOException | RuntimeException e) {
            log.warn("remove node {} from zabbix failed: {}", nodeId, e.getMessage());
            log.debug(e.getMessage(), e);
            return response(false, e.getMessage());
        }
    }

    /**
     * hostGroupIds: ids or names of host groups; empty for every group holding hosts.
     */
    @Override
    public List<ZabbixHostGroupInfo> getHostGroups(String[] hostGroupIds) {
        try {
            // With no ids the server is asked only for groups holding hosts; otherwise every group
            // is fetched and filtered here by id or name, and duplicate ids collapse in the set.
            boolean all = ArrayUtils.isEmpty(hostGroupIds);
            Set<String> wanted = all ? Collections.<String>emptySet() : Sets.newHashSet(hostGroupIds);
            ZabbixRequest<?> request = new ZabbixMapRequest().method("hostgroup.get").paramEntry("output", groupOutput)
                .paramEntry("real_hosts", all ? Boolean.TRUE : null);
            // All nodes are loaded once and shared, so each host can be labelled with its node's
            // name and type.
            Map<String, NodeInfo> nodes = nodesByHostName();
            List<ZabbixHostGroupInfo> result = Lists.newArrayList();
            for (JSONObject group : call(request)) {
                String groupId = group.getString("groupid");
                String name = group.getString("name");
                if (!all && !wanted.contains(groupId) && !wanted.contains(name)) {
                    continue;
                }
                // One host.get request per matching group; with all set, groups whose host list
                // comes back empty are still skipped.
                List<JSONObject> hosts = hostsInGroup(groupId);
                if (all && hosts.isEmpty()) {
                    continue;
                }
                ZabbixHostGroupInfo info = new ZabbixHostGroupInfo();
                info.groupid = groupId;
                info.name = name;
                info.hosts = toHostInfos(hosts, nodes);
                result.add(info);
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * hostGroup: name or id of a host group; null for all hosts. Lists the enabled triggers of monitored hosts;
     * a trigger in problem state keeps its description, one in OK state is described as running.
     */
    @Override
    public List<ZabbixTriggerInfo> getActiveTriggers(String hostGroup) {
        // An unknown group, or a group with no hosts, returns an empty list early instead of
        // sending an empty hostids filter.
        try {
            List<String> hostIds = null;
            if (StringUtils.isNotBlank(hostGroup)) {
                JSONObject group = findGroup(hostGroup);
                if (group == null) {
                    return Lists.newArrayList();
                }
                hostIds = Lists.newArrayList();
                for (JSONObject host : hostsInGroup(group.getString("groupid"))) {
                    hostIds.add(host.getString("hostid"));
                }
                if (hostIds.isEmpty()) {
                    return Lists.newArrayList();
                }
            }
            ZabbixRequest<?> request = new ZabbixMapRequest().method("trigger.get")
                .paramEntry("output", new String[] {"triggerid", "description", "value", "priority"})
                .paramEntry("active", Boolean.TRUE).paramEntry("expandDescription", Boolean.TRUE)
                .paramEntry("selectHosts", hostOutput).paramEntry("hostids", hostIds);
            List<JSONObject> triggers = call(request);
            // Nodes are loaded only when there are triggers to label, which saves a node query on
            // empty results.
            Map<String, NodeInfo> nodes = triggers.isEmpty() ? Collections.<String, NodeInfo>emptyMap()
                : nodesByHostName();
            List<ZabbixTriggerInfo> result = Lists.newArrayList();
            for (JSONObject trigger : triggers) {
                ZabbixTriggerInfo info = new ZabbixTriggerInfo();
                info.description = PROBLEM.equals(trigger.getString("value")) ? trigger.getString("description")
                    : messages.format(ComponentsImplResource.ZABBIX_SERVICE_RUNNING);
                List<JSONObject> hosts = Lists.newArrayList();
                // A trigger without a hosts array gets an empty host list, because the loop checks
                // for null.
                JSONArray array = trigger.getJSONArray("hosts");
                for (int index = 0; array != null && index < array.size(); index++) {
                    hosts.add(array.getJSONObject(index));
                }
                info.hosts = toHostInfos(hosts, nodes);
                result.add(info);
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * hostGroup: name or id of a host group (a node's group is named after the node's host name).
     */
    @Override
    public List<ZabbixHostInfo> getHost(String hostGroup) {
        // Looks the group up first by name and then by numeric id; a blank or unknown group gives
        // an empty list.
        if (StringUtils.isBlank(hostGroup)) {
            return Lists.newArrayList();
        }
        try {
            JSONObject group = findGroup(hostGroup);
            if (group == null) {
                return Lists.newArrayList();
            }
            List<JSONObject> hosts = hostsInGroup(group.getString("groupid"));
            Map<String, NodeInfo> nodes = hosts.isEmpty() ? Collections.<String, NodeInfo>emptyMap()
                : nodesByHostName();
            return Lists.newArrayList(toHostInfos(hosts, nodes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * userName: the owner whose nodes are listed; null for every node. One entry per node (a cluster with its
     * members) that has hosts in Zabbix.
     */
    @Override
    public List<ZabbixHost> getHosts(String userName) {
        // Lists the user's nodes, sends all their host names in a single Zabbix query, then groups
        // each member under its parent. For example, node 5 with members 7 and 8, where only hosts
        // "node_5" and "node_8" exist, yields one entry with entities "5" and "8".
        QueryNodesRequest request = new QueryNodesRequest();
        request.userName = userName;
        request.pageSize = -1;
        Page<NodeInfo> page = node.queryNodes(request);
        List<NodeInfo> nodes = page == null || page.getList() == null ? Lists.<NodeInfo>newArrayList()
            : page.getList();
        List<String> names = Lists.newArrayList();
        Map<Integer, List<NodeInfo>> membersByParent = Maps.newHashMap();
        for (NodeInfo nodeInfo : nodes) {
            names.add(hostNameOf(nodeInfo));
            // A positive parentId marks a cluster member; it is reported under its parent, not on
            // its own.
            if (nodeInfo.parentId > 0) {
                List<NodeInfo> members = membersByParent.get(nodeInfo.parentId);
                if (members == null) {
                    members = Lists.newArrayList();
                    membersByParent.put(nodeInfo.parentId, members);
                }
                members.add(nodeInfo);
            }
        }
        Set<String> monitored;
        try {
            monitored = hostNames(hostsByName(names));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<ZabbixHost> result = Lists.newArrayList();
        for (NodeInfo nodeInfo : nodes) {
            if (nodeInfo.parentId > 0) {
                continue;
            }
            List<NodeInfo> vms = Lists.newArrayList(nodeInfo);
            // A member whose parent is not in this user's list is never reported.
            if (membersByParent.containsKey(nodeInfo.id)) {
                vms.addAll(membersByParent.get(nodeInfo.id));
            }
            ZabbixHost host = new ZabbixHost();
            host.name = nodeInfo.nodeName;
            host.resourceType = nodeInfo.resourceType;
            for (NodeInfo vm : vms) {
                if (monitored.contains(hostNameOf(vm))) {
                    host.hostEntities.add(new ZabbixHostEntity(String.valueOf(vm.id), vm.ip));
                }
            }
            // Nodes without any monitored host are left out.
            if (!host.hostEntities.isEmpty()) {
                result.add(host);
            }
        }
        return result;
    }

    /**
     * Creates the host of an application (named name, the application id) on the address token, in the host
     * group of the product (named after info.resourceType), with a web scenario on the product address and a
     * trigger on its failure. productName is the product port, used when productInfo has no address.
     *
     * @return the id of the availability trigger
     */
    @Override
    public synchronized String createHostsForICloud(NodeInfo info, String name, String token, String productName,
        ProductInfo productInfo) {
        // Deletes any same-named host, creates the host in the product group, then adds the web
        // scenario and the trigger; if either of those fails, the new host is deleted and the
        // error is rethrown, with IO errors wrapped as unchecked.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("host name is blank");
        }
        try {
            String existingHostId = zabbix.getHostId(name);
            if (StringUtils.isNotEmpty(existingHostId)) {
                zabbix.deleteHost(existingHostId);
            }
            ZabbixHostGroup group = zabbix.getHostGroup(productGroupName(info));
            ZabbixHostInterface hostInterface = new ZabbixHostInterface();
            setAddress(hostInterface, StringUtils.defaultIfBlank(StringUtils.trim(token), "127.0.0.1"));
            hostInterface.setPort(agentPort);
            hostInterface.setType(ZabbixHostInterfaceType.AGENT);
            // The application host gets no templates, macros or proxy; only the web check below
            // monitors it.
            String hostId = zabbix.createHost(name, Lists.newArrayList(hostInterface), Lists.newArrayList(group),
                null, null, null);
            try {
                String scenarioName = scenarioName(info, productInfo);
                ZabbixWebScenarioInfo scenario = new ZabbixWebScenarioInfo();
                scenario.name = scenarioName;
                scenario.hostid = hostId;
                ZabbixWebScenarioStepInfo step = new ZabbixWebScenarioStepInfo();
                step.name = scenarioName;
                step.url = productInfo != null && StringUtils.isNotBlank(productInfo.address)
                    ? StringUtils.trim(productInfo.address) : "http://" + token + ":" + productName;
                // The step passes only on HTTP 200 and follows redirects first.
                step.status_codes = "200";
                step.follow_redirects = 1;
                scenario.addStep(step);
                zabbix.createWebScenario(scenario);
                // A resourceType of PORTAL, in any letter case, selects one monitor message; every
                // other value, including a null info, selects the other.
                String description = info != null && "PORTAL".equalsIgnoreCase(info.resourceType)
                    ? monitorMessages.format(MonitorMisi18nResource.CAN_NOT_VISIT_IPORTAL)
                    : monitorMessages.format(MonitorMisi18nResource.CAN_NOT_VISIT_ISERVER);
                // Uses the same scenarioName as the scenario, so the trigger key matches the
                // scenario that was just created; it returns the new trigger's id.
                return zabbix.createTrigger(String.format(productTriggerExpression, name, scenarioName),
                    ZabbixTriggerPriority.High, ZabbixStatus.ENABLE, description);
            } catch (IOException | RuntimeException e) {
                // Rolls back the host; deleteHostQuietly swallows its own errors, so the original
                // exception is the one that propagates.
                deleteHostQuietly(hostId);
                throw e;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Removes the application host token (the application id) when it is in the host group of the product
     * named after group.resourceType.
     */
    @Override
    public synchronized CommonResponse removeFromZabbixForICloud(NodeInfo group, String token) {
        // Succeeds without any change when the token is blank, no host has that name, or the
        // product group does not exist.
        if (StringUtils.isBlank(token)) {
            return response(true, null);
        }
        try {
            List<JSONObject> hosts = hostsByName(Collections.singletonList(token));
            JSONObject productGroup = hosts.isEmpty() ? null : findGroupByName(productGroupName(group));
            if (productGroup != null) {
                // Only the first host matched by name is checked and deleted.
                String hostId = hosts.get(0).getString("hostid");
                ZabbixRequest<?> request = new ZabbixMapRequest().method("host.get")
                    .paramEntry("output", new String[] {"hostid"})
                    .paramEntry("groupids", new String[] {productGroup.getString("groupid")})
                    .paramEntry("hostids", new String[] {hostId});
                // Deletes the host only if it belongs to the product group, so a same-named host
                // in another group is left alone.
                if (!call(request).isEmpty()) {
                    zabbix.deleteHost(hostId);
                }
            }
            return response(true, null);
        } catch (IOException | RuntimeException e) {
            log.warn("remove host {} from zabbix failed: {}", token, e.getMessage());
            log.debug(e.getMessage(), e);
            return response(false, e.getMessage());
        }
    }

    private NodeInfo findNode(String nodeId, String userName) {
        // Trims the id and accepts only digits, e.g. " 12 " passes while "12a" or null gives null;
        // the user name limits which nodes getNodeById may return.
        if (!NumberUtils.isDigits(StringUtils.trim(nodeId))) {
            return null;
        }
        return node.getNodeById(userName, StringUtils.trim(nodeId));
    }

    private CommonResponse nodeAbsent(String userName) {
        // Administrators get a does-not-exist message; named users get one that also covers
        // missing permission.
        return response(false, messages.format(userName == null ? ComponentsImplResource.ENVIRONMENT_DOES_NOT_EXIST
            : ComponentsImplResource.NO_PERMISSION_OR_ENVIRONMENT_DOES_NOT_EXIST));
    }

    private static CommonResponse response(boolean success, String errorDes) {
        CommonResponse response = new CommonResponse();
        response.setSuccess(success);
        response.setErrorDes(errorDes);
        return response;
    }

    /**
     * The node comes first, then its children from getNodesByParentId, skipping null entries and
     * the node itself so it is not listed twice.
     */
    private List<NodeInfo> nodeAndMembers(NodeInfo nodeInfo) {
        List<NodeInfo> result = Lists.newArrayList(nodeInfo);
        List<NodeInfo> members = node.getNodesByParentId(String.valueOf(nodeInfo.id));
        if (members != null) {
            for (NodeInfo member : members) {
                if (member != null && member.id != nodeInfo.id) {
                    result.add(member);
                }
            }
        }
        return result;
    }

    /**
     * Blank names become "node_<id>"; otherwise the name is trimmed and each character other than
     * a letter, digit, space, underscore, dot or hyphen becomes an underscore, e.g. "web#01" gives
     * "web_01". Creation and every lookup by name use this one function.
     */
    private static String hostNameOf(NodeInfo nodeInfo) {
        if (StringUtils.isBlank(nodeInfo.hostName)) {
            return nodeHostPrefix + nodeInfo.id;
        }
        return StringUtils.trim(nodeInfo.hostName).replaceAll("[^0-9A-Za-z _.\\-]", "_");
    }

    /**
     * Trimmed but not sanitized, unlike hostNameOf, so "web#01" gives host "web_01" in group
     * "web#01"; add and remove both derive the group through this function.
     */
    private static String nodeGroupName(NodeInfo nodeInfo) {
        return StringUtils.isBlank(nodeInfo.hostName) ? nodeHostPrefix + nodeInfo.id
            : StringUtils.trim(nodeInfo.hostName);
    }

    /**
     * A null info or blank resourceType maps to the default group name.
     */
    private static String productGroupName(NodeInfo info) {
        return info == null || StringUtils.isBlank(info.resourceType) ? hostGroupName
            : StringUtils.trim(info.resourceType);
    }

    /**
     * Uses the trimmed product name, else the product group name, then turns every character other
     * than a letter, digit, underscore, dot or hyphen (spaces included) into an underscore, e.g.
     * "My Portal" gives "My_Portal".
     */
    private static String scenarioName(NodeInfo info, ProductInfo productInfo) {
        String name = productInfo == null ? null : StringUtils.trim(productInfo.name);
        if (StringUtils.isBlank(name)) {
            name = productGroupName(info);
        }
        return name.replaceAll("[^0-9A-Za-z_.\\-]", "_");
    }

    private static void setAddress(ZabbixHostInterface hostInterface, String address) {
        if (InetAddresses.isInetAddress(address)) {
            hostInterface.setIp(address);
        } else {
            hostInterface.setDns(address);
        }
    }

    private boolean isProxied(NodeInfo vm) {
        // Proxied only when a proxy container is configured and the node has a uuid.
        return zabbixProxyContainer != null && StringUtils.isNotBlank(vm.uuid);
    }

    private ZabbixHostInterface agentInterface(NodeInfo vm, boolean proxied) {
        ZabbixHostInterface hostInterface = new ZabbixHostInterface();
        hostInterface.setPort(agentPort);
        hostInterface.setType(ZabbixHostInterfaceType.AGENT);
        // The proxy container is joined to the node's network on a best-effort basis, with
        // failures logged at debug level only; the agent is then addressed by its uuid as a DNS
        // name.
        if (proxied) {
            try {
                zabbixProxyContainer.connectToNetwork(vm.uuid);
            } catch (RuntimeException e) {
                log.debug(e.getMessage(), e);
            }
            hostInterface.setDns(vm.uuid);
            return hostInterface;
        }
        // A non-proxied node without an IP has no interface, and the caller skips it.
        if (StringUtils.isBlank(vm.ip)) {
            return null;
        }
        setAddress(hostInterface, StringUtils.trim(vm.ip));
        return hostInterface;
    }

    /**
     * An absent template is reported by an IllegalArgumentException from getTemplate; it becomes a
     * warning and null, so the host is created without templates.
     */
    private List<ZabbixTemplate> getTemplates(String templateName) throws IOException {
        try {
            return Lists.newArrayList(zabbix.getTemplate(templateName));
        } catch (IllegalArgumentException e) {
            log.warn("zabbix template {} is absent", templateName);
            return null;
        }
    }

    /**
     * Sends the request to the current server URI and parses the result list; a null result
     * becomes an empty list, so callers can iterate without null checks.
     */
    private List<JSONObject> call(ZabbixRequest<?> request) throws IOException {
        String text = executor.execute(config.getServerUri(), request);
        List<JSONObject> result = ZabbixJSON.parseObject(text, objectListResponseType).getResult();
        return result == null ? Lists.<JSONObject>newArrayList() : result;
    }

    /**
     * Exact-name filter; returns the first match, or null when none exists.
     */
    private JSONObject findGroupByName(String name) throws IOException {
        Map<String, String[]> filter = Maps.newHashMap();
        filter.put("name", new String[] {name});
        List<JSONObject> groups = call(new ZabbixMapRequest().method("hostgroup.get").paramEntry("output", groupOutput)
            .paramEntry("filter", filter));
        return groups.isEmpty() ? null : groups.get(0);
    }

    /**
     * The name is tried first, so a group named "12" wins over the group whose id is 12; the id
     * lookup runs only for all-digit input.
     */
    private JSONObject findGroup(String nameOrId) throws IOException {
        JSONObject group = findGroupByName(nameOrId);
        if (group == null && NumberUtils.isDigits(nameOrId)) {
            List<JSONObject> groups = call(new ZabbixMapRequest().method("hostgroup.get")
                .paramEntry("output", groupOutput).paramEntry("groupids", new String[] {nameOrId}));
            group = groups.isEmpty() ? null : groups.get(0);
        }
        return group;
    }

    /**
     * Deletes the group only when no hosts remain in it; hostgroup.delete takes a bare array of
     * ids, hence the array request. Every failure, including one in the emptiness check, is logged
     * at debug level and ignored.
     */
    private void deleteGroupQuietly(String groupId) {
        try {
            if (hostsInGroup(groupId).isEmpty()) {
                ZabbixRequest<?> request = new ZabbixArrayRequest().method("hostgroup.delete")
                    .paramEntry("params", new String[] {groupId});
                ZabbixJSON.parseObject(executor.execute(config.getServerUri(), request), JSONObject.class);
            }
        } catch (IOException | RuntimeException e) {
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * Used for rollback, so its own failure must not replace the exception being handled.
     */
    private void deleteHostQuietly(String hostId) {
        try {
            zabbix.deleteHost(hostId);
        } catch (IOException | RuntimeException e) {
            log.debug(e.getMessage(), e);
        }
    }

    private List<JSONObject> hostsInGroup(String groupId) throws IOException {
        return call(new ZabbixMapRequest().method("host.get").paramEntry("output", hostOutput)
            .paramEntry("groupids", new String[] {groupId}));
    }

    /**
     * An empty name list returns at once without a request; otherwise every name goes in one
     * exact-match host filter.
     */
    private List<JSONObject> hostsByName(Collection<String> names) throws IOException {
        if (names.isEmpty()) {
            return Lists.newArrayList();
        }
        Map<String, Object> filter = Maps.newHashMap();
        filter.put("host", names.toArray(new String[names.size()]));
        return call(new ZabbixMapRequest().method("host.get").paramEntry("output", hostOutput)
            .paramEntry("filter", filter));
    }

    /**
     * Merges the hosts of the node group with the hosts named after the node and its members,
     * keyed by hostid so a host found both ways appears once; group hosts keep their place first.
     */
    private List<JSONObject> hostsOfNode(NodeInfo nodeInfo) throws IOException {
        Map<String, JSONObject> hosts = Maps.newLinkedHashMap();
        JSONObject group = findGroupByName(nodeGroupName(nodeInfo));
        if (group != null) {
            for (JSONObject host : hostsInGroup(group.getString("groupid"))) {
                hosts.put(host.getString("hostid"), host);
            }
        }
        List<String> names = Lists.newArrayList();
        for (NodeInfo vm : nodeAndMembers(nodeInfo)) {
            names.add(hostNameOf(vm));
        }
        for (JSONObject host : hostsByName(names)) {
            hosts.put(host.getString("hostid"), host);
        }
        return Lists.newArrayList(hosts.values());
    }

    private static Set<String> hostNames(List<JSONObject> hosts) {
        Set<String> names = Sets.newHashSet();
        for (JSONObject host : hosts) {
            names.add(host.getString("host"));
        }
        return names;
    }

    /**
     * Counts only monitored hosts. The first unavailable one returns the unavailable code at once;
     * if every monitored host is available the result is the available code, otherwise unknown.
     * Availability codes 1,1,1 give 1, codes 1,0,1 give 0, and an empty list or one with no
     * monitored hosts gives -1.
     */
    private static int stateOf(List<JSONObject> hosts) {
        int monitored = 0;
        int available = 0;
        for (JSONObject host : hosts) {
            if (!MONITORED.equals(host.getString("status"))) {
                continue;
            }
            monitored++;
            int code = NumberUtils.toInt(host.getString("available"), UNKNOWN_STATE);
            if (code == UNAVAILABLE_STATE) {
                return UNAVAILABLE_STATE;
            }
            if (code == AVAILABLE_STATE) {
                available++;
            }
        }
        if (monitored == 0) {
            return NOT_MONITORED_STATE;
        }
        return available == monitored ? AVAILABLE_STATE : UNKNOWN_STATE;
    }

    /**
     * Maps every node, with no user filter, by its derived host name; when two nodes derive the
     * same name, the first one listed wins.
     */
    private Map<String, NodeInfo> nodesByHostName() {
        QueryNodesRequest request = new QueryNodesRequest();
        request.pageSize = -1;
        Page<NodeInfo> page = node.queryNodes(request);
        Map<String, NodeInfo> result = Maps.newHashMap();
        if (page != null && page.getList() != null) {
            for (NodeInfo nodeInfo : page.getList()) {
                String hostName = hostNameOf(nodeInfo);
                if (!result.containsKey(hostName)) {
                    result.put(hostName, nodeInfo);
                }
            }
        }
        return result;
    }

    /**
     * Labels each host with its node's name and type when a node derives that host name, and falls
     * back to the Zabbix visible name otherwise; a blank or unknown availability code becomes
     * null, while other codes are kept as the raw string.
     */
    private static ZabbixHostInfo[] toHostInfos(List<JSONObject> hosts, Map<String, NodeInfo> nodes) {
        ZabbixHostInfo[] result = new ZabbixHostInfo[hosts.size()];
        for (int index = 0; index < result.length; index++) {
            JSONObject host = hosts.get(index);
            ZabbixHostInfo info = new ZabbixHostInfo();
            info.name = host.getString("host");
            NodeInfo nodeInfo = nodes.get(info.name);
            info.realName = nodeInfo != null ? nodeInfo.nodeName : host.getString("name");
            info.type = nodeInfo != null ? nodeInfo.resourceType : null;
            String available = host.getString("available");
            info.available = StringUtils.isBlank(available) || String.valueOf(UNKNOWN_STATE).equals(available) ? null
                : available;
            result[index] = info;
        }
        return result;
    }
}
