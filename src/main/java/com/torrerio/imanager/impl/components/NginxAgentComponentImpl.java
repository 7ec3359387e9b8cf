/*
 * Manages nginx reverse-proxy setups. Each virtual server (a url row holding node, server name and
 * port) has locations, and each location has upstream servers that point at applications; all of
 * these are stored through DAOs. The matching config file is written to the nginx host through an
 * agent client. Most write paths follow one pattern: save or patch an in-memory NginxUrlEntity,
 * rebuild and write the whole virtual-server file in applyNginxConfig, then keep or roll back the
 * database rows depending on the outcome. Read paths build nested entities through loadUrlEntity,
 * loadLocationEntity and buildServerEntity, adding node and application status. Built-in nodes
 * known to KeepAlivedComponent skip connection probes.
 */
package com.torrerio.imanager.impl.components;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.common.base.UUID;
import com.torrerio.icloud.api.Data;
import com.torrerio.icloud.api.Monitor;
import com.torrerio.icloud.api.NginxAgent;
import com.torrerio.icloud.api.Node;
import com.torrerio.imanager.utils.IPUtil;
import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.LegendInfo;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.icloud.commontypes.NginxLocationMatcher;
import com.torrerio.icloud.commontypes.NginxNodeInfo;
import com.torrerio.icloud.commontypes.NginxProxyPass;
import com.torrerio.icloud.commontypes.NginxServerLocationConfig;
import com.torrerio.icloud.commontypes.NginxStrategy;
import com.torrerio.icloud.commontypes.NginxUpstreamServer;
import com.torrerio.icloud.commontypes.NginxUpstreamServerInfo;
import com.torrerio.icloud.commontypes.NginxUrlInfo;
import com.torrerio.icloud.commontypes.NginxVirtualServerConfig;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodePerformanceInfo;
import com.torrerio.icloud.commontypes.NodeSource;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.PerformanceInfo;
import com.torrerio.icloud.commontypes.ProductInfo;
import com.torrerio.icloud.commontypes.ProductStatus;
import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.icloud.commontypes.ThresholdStatus;
import com.torrerio.icloud.dao.NginxNodeDao;
import com.torrerio.icloud.dao.NginxUrlDao;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.imanager.api.NginxAgentClient;
import com.torrerio.imanager.api.NginxAgentClientFactory;
import com.torrerio.imanager.commontypes.ApplicationInfo;
import com.torrerio.imanager.commontypes.NginxLocationEntity;
import com.torrerio.imanager.commontypes.NginxLocationInfo;
import com.torrerio.imanager.commontypes.NginxServerEntity;
import com.torrerio.imanager.commontypes.NginxServerInfo;
import com.torrerio.imanager.commontypes.NginxUrlEntity;
import com.torrerio.imanager.components.KeepAlivedComponent;
import com.torrerio.imanager.components.NginxAgentComponent;
import com.torrerio.imanager.components.OperationControlMisComponent;
import com.torrerio.imanager.components.ServiceComponent;
import com.torrerio.imanager.dao.AppNodeDao;
import com.torrerio.imanager.dao.ApplicationDao;
import com.torrerio.imanager.dao.NginxLocationDao;
import com.torrerio.imanager.dao.NginxServerDao;
import com.torrerio.imanager.impl.NginxAgentImpl;

import freemarker.template.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public class NginxAgentComponentImpl implements NginxAgentComponent {
    /**
     * The conveyor looks up texts in ComponentsImplResource. It formats the error descriptions
     * returned in CommonResponse and also backs the localized logger below.
     */
    private static MessageConveyor<ComponentsImplResource> messages = new MessageConveyor<ComponentsImplResource>(
            ComponentsImplResource.class);
    private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messages);
    private static LocLogger logger = loggerFactory.getLocLogger(NginxAgentComponentImpl.class);
    /**
     * Node lookup service. Most calls here pass null as the user name; createNginxConf passes the
     * caller's name.
     */
    private Node node;
    /**
     * Keeps the ids of built-in nginx nodes, which isBuiltIn and init use. After config writes it
     * is asked to sync the nginx config to the backup node.
     */
    private KeepAlivedComponent keepAlivedComponent;
    private NginxAgentClientFactory nginxAgentClientFactory;
    private NginxNodeDao nginxNodeDao;
    private NginxUrlDao nginxUrlDao;
    private NginxLocationDao nginxLocationDao;
    private NginxServerDao nginxServerDao;
    /**
     * Template given to each NginxAgentImpl created in applyNginxConfig to render the
     * virtual-server file. It is set through setTemplate.
     */
    private Template template;
    private Monitor monitor;
    private Data data;
    private NginxAgent nginxAgent;
    private AppNodeDao appNodeDao;
    private ApplicationDao applicationDao;
    private ServiceComponent serviceComponent;
    private OperationControlMisComponent operationControlMisComponent;

    public void setKeepAlivedComponent(KeepAlivedComponent value) {
        this.keepAlivedComponent = value;
    }

    public void setNginxAgentClientFactory(NginxAgentClientFactory value) {
        this.nginxAgentClientFactory = value;
    }

    public void setNginxNodeDao(NginxNodeDao value) {
        this.nginxNodeDao = value;
    }

    public void setNginxUrlDao(NginxUrlDao value) {
        this.nginxUrlDao = value;
    }

    public void setNginxLocationDao(NginxLocationDao value) {
        this.nginxLocationDao = value;
    }

    public void setNginxServerDao(NginxServerDao value) {
        this.nginxServerDao = value;
    }

    public void setNode(Node value) {
        this.node = value;
    }

    public void setMonitor(Monitor value) {
        this.monitor = value;
    }

    public void setData(Data value) {
        this.data = value;
    }

    public void setNginxAgent(NginxAgent value) {
        this.nginxAgent = value;
    }

    public void setAppNodeDao(AppNodeDao value) {
        this.appNodeDao = value;
    }

    public void setAppDao(ApplicationDao value) {
        this.applicationDao = value;
    }

    public void setServiceComponent(ServiceComponent value) {
        this.serviceComponent = value;
    }

    public void setOperationControlMisComponent(OperationControlMisComponent value) {
        this.operationControlMisComponent = value;
    }

    /**
     * Saves the url and its locations, reloads them from the database and writes the config. If
     * the write returns false, it deletes the rows this call created.
     */
    @Override
    public CommonResponse createNginxConf(NginxUrlEntity urlEntity, String userName, int userId) {
        CommonResponse cr = new CommonResponse();
        NodeInfo node = this.node.getNodeById(userName, String.valueOf(urlEntity.nginxNodeId));
        // && binds tighter than ||, so the request is rejected when the node is missing, or when a
        // non-imported node has an empty ip. An imported node passes even with an empty ip.
        if (node == null || !NodeSource.IMPORTED.equals(node.nodeSource) && node.ip.isEmpty()) {
            cr.setSuccess(false);
            cr.setErrorDes(messages.format(ComponentsImplResource.NGINX_INFO_ERROR, ""));
            return cr;
        }

        //新建时 serverName 是浮动ip时，按内网ip处理
        if (StringUtils.isNotBlank(node.floatIp) && node.floatIp.equals(urlEntity.serverName)) {
            // The duplicate check and the save below both see the internal ip. A virtual server
            // entered by its float ip therefore matches the row already stored under the internal
            // ip.
            urlEntity.serverName = node.ip;
        }

        // Read before saving so the rollback can tell whether this call created the url row. An
        // empty result means the row is new, and only then is it deleted on failure.
        String existingUrlId = nginxUrlDao.checkDomain(urlEntity.nginxNodeId, urlEntity.serverName, urlEntity.port);
        // 保存ngix信息
        cr = saveUrlEntity(urlEntity, userName, userId);
        if (!cr.getSuccess()) {
            if (StringUtils.isBlank(cr.getErrorDes())) {
                cr.setErrorDes(messages.format(ComponentsImplResource.NGINX_INFO_ERROR, ":" + cr.getErrorDes()));
            }
            return cr;
        }

        // saveLocationEntity wrote the new ids into these objects. The reloaded entity mixes them
        // with locations that already existed, so this list is the only record of what to roll
        // back.
        List<NginxLocationEntity> newLocations = urlEntity.locationEntities;
        // 使用服务端加载填充信息, 确保准确
        urlEntity = buildUrlEntity(String.valueOf(urlEntity.id));
        try {
            if (!applyNginxConfig(urlEntity)) {
                // Rollback order: the servers of each new location first, then the location rows,
                // then the url row, and the url row only if this call created it.
                List<String> locationIds = new ArrayList<String>();
                if (newLocations != null) {
                    for (NginxLocationEntity newLocation : newLocations) {
                        locationIds.add(String.valueOf(newLocation.id));
                    }
                }
                int size = locationIds.size();
                for (int i = 0; i < size; i++) {
                    String locationId = locationIds.get(i);
                    List<String> serverIds = nginxServerDao.getAllIdsByLocationId(locationId);
                    nginxServerDao.deleteNginxServer(serverIds.toArray(new String[serverIds.size()]));
                }
                nginxLocationDao.deleteNginxLocationById(
                        locationIds.toArray(new String[locationIds.size()]));
                if (StringUtils.isEmpty(existingUrlId)) {
                    nginxUrlDao.deleteNginxUrl(new String[]{String.valueOf(urlEntity.id)});
                }
                cr.setSuccess(false);
                cr.setErrorDes(messages.format(ComponentsImplResource.CONFIGURE_NGINX_ERROR, ""));
                return cr;
            }
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            cr.setSuccess(false);
            cr.setErrorDes(e.getMessage());
            return cr;
        }

        // Only the first location of the reloaded list, in the order the DAO returns, decides
        // whether its threshold monitoring is switched on.
        if (ThresholdStatus.ENABLED == urlEntity.locationEntities.get(0).thresholdEntity.thresholdStatus) {
            this.nginxAgent.enableThreshold(String.valueOf(urlEntity.locationEntities.get(0).id));
        }

        cr.setSuccess(true);
        return cr;
    }

    @Override
    public CommonResponse deleteNginxConfs(String nodeId) {
        CommonResponse cr = new CommonResponse();
        List<String> urlIds = nginxUrlDao.getAllIdsByNodeId(nodeId);
        for (int i = 0; i < urlIds.size(); i++) {
            cr = deleteNginxConf(urlIds.get(i));
            if (!cr.getSuccess()) {
                return cr;
            }
        }
        cr.setSuccess(true);
        return cr;
    }

    /**
     * Deletes one url from the database and returns its node details so the caller can remove the
     * config file. Order per location: its servers, its monitor history, then all location rows;
     * after that the operation-control component is told the numeric ids.
     */
    private NginxNodeInfo removeUrlLocations(String urlId) {
        List<String> locationIds = this.nginxLocationDao.getAllIdsByNginxUrlId(urlId);
        long[] targetIds = new long[locationIds.size()];
        for (int i = 0; i < locationIds.size(); i++) {
            // Long.valueOf throws NumberFormatException for a non-numeric id. That happens before
            // this location's servers are deleted, but after earlier locations' servers are
            // already gone.
            targetIds[i] = Long.valueOf(locationIds.get(i));
            List<String> serverIds = this.nginxServerDao.getAllIdsByLocationId(locationIds.get(i));
            this.nginxServerDao.deleteNginxServer(serverIds.toArray(new String[serverIds.size()]));
            this.monitor.removeGeneralGroupHistoricalMonitor(locationIds.get(i));
        }
        this.nginxLocationDao.deleteNginxLocationById(
                locationIds.toArray(new String[locationIds.size()]));
        this.operationControlMisComponent.targetRemoved(targetIds);
        // The url row is read before it is deleted on the next lines because the node lookup needs
        // its nodeid.
        NginxUrlInfo urlInfo = this.nginxUrlDao.getNginxInfoById(urlId);
        NginxNodeInfo nodeInfo = this.nginxNodeDao.selectNginxNode(String.valueOf(urlInfo.nodeid));
        this.nginxUrlDao.deleteNginxUrl(new String[]{urlId});
        return nodeInfo;
    }

    @Override
    public CommonResponse deleteNginxConf(String urlid) {
        CommonResponse cr = new CommonResponse();
        NginxNodeInfo nodeInfo = removeUrlLocations(urlid);

        // The file is removed when the node is imported or its status is anything but NOT_FOUND.
        // For a non-imported node reported NOT_FOUND, only the rows are removed.
        if (NodeSource.IMPORTED.equals(nodeInfo.nodeInfo.nodeSource) || NodeStatus.NOT_FOUND != nodeInfo.nodeInfo.nodeStatus) {
            cr = deleteConfFile(urlid, nodeInfo);
            this.keepAlivedComponent.syncUpBackUpNodeNginxConfig();
        }

        if (!cr.getSuccess()) return cr;

        cr.setSuccess(true);
        return cr;
    }

    /**
     * Connects to the node, deletes <confpath>/<id>.conf and reloads nginx. A failed connection
     * probe returns failure with no error text.
     */
    private CommonResponse deleteConfFile(String urlid, NginxNodeInfo nodeInfo) {
        CommonResponse cr = new CommonResponse();
        NginxAgentClient client = this.nginxAgentClientFactory.getClient(
                isBuiltIn(nodeInfo.nodeInfo.id), nodeInfo.nodeInfo.uuid,
                nodeInfo.nodeInfo.ip, nodeInfo.nodeInfo.password);
        try {
            if (!checkConnection(client)) {
                cr.setSuccess(false);
                return cr;
            }
            // parseLong makes sure urlid is a number before it goes into the shell command. A
            // non-numeric id throws and is reported as DELETE_NGINX__CONFIG_ERROR. For example,
            // urlid "42" runs rm -rf <confpath>/42.conf and then <path>/nginx -s reload.
            long confId = Long.parseLong(urlid);
            client.execute("rm -rf " + nodeInfo.confpath + "/" + confId + ".conf");
            client.execute(nodeInfo.path + "/nginx -s reload");
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            cr.setSuccess(false);
            cr.setErrorDes(messages.format(ComponentsImplResource.DELETE_NGINX__CONFIG_ERROR, e.getMessage()));
            return cr;
        } finally {
            // dispose runs on every path, including the early return after a failed probe.
            client.dispose();
        }
        cr.setSuccess(true);
        return cr;
    }

    @Override
    public CommonResponse removeNginxServer(String serverid) {
        CommonResponse cr = new CommonResponse();
        this.nginxServerDao.deleteNginxServer(new String[]{serverid});
        cr.setSuccess(true);
        return cr;
    }

    @Override
    public CommonResponse addNginxServer(String locationid, String productId, String weight) {
        CommonResponse cr = new CommonResponse();
        insertServer(Integer.parseInt(locationid), Integer.parseInt(productId), weight);
        cr.setSuccess(true);
        return cr;
    }

    @Override
    public CommonResponse addNginxLocation(String urlid, NginxLocationEntity location, String user, int userId) {
        CommonResponse cr = new CommonResponse();
        // This check uses the caller's contextPath. saveLocationEntity then derives the stored
        // path from the first application's address and checks that path again.
        if (this.nginxLocationDao.checkUrl(urlid, location.contextPath)) {
            cr.setSuccess(false);
            cr.setErrorDes(messages.format(ComponentsImplResource.ADDRESS_EXISTS));
            return cr;
        }
        cr = saveLocationEntity(urlid, location, user, userId);
        if (!cr.getSuccess()) return cr;

        //使用服务端加载填充信息,确保准确
        NginxUrlEntity urlEntity = buildUrlEntity(urlid);
        try {
            boolean isApplied = applyNginxConfig(urlEntity);

            if (!isApplied) {
                // location.id was filled in by saveLocationEntity. The rollback deletes that
                // location's servers before the location row.
                String locationid = String.valueOf(location.id);
                List<String> serverIds = nginxServerDao.getAllIdsByLocationId(locationid);
                nginxServerDao.deleteNginxServer(serverIds.toArray(new String[serverIds.size()]));
                nginxLocationDao.deleteNginxLocationById(new String[]{locationid});
                cr.setSuccess(false);
                cr.setErrorDes(messages.format(ComponentsImplResource.CONFIGURE_NGINX_ERROR, ""));
                return cr;
            }
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            cr.setSuccess(false);
            cr.setErrorDes(e.getMessage());
            return cr;
        }

        if (ThresholdStatus.ENABLED == location.thresholdEntity.thresholdStatus) {
            this.nginxAgent.enableThreshold(String.valueOf(location.id));
        }

        cr.setSuccess(true);
        return cr;
    }

    @Override
    public CommonResponse removeNginxLocation(String locationId) {
        CommonResponse cr = new CommonResponse();
        NginxUrlEntity urlEntity = getUrlEntityByLocationId(locationId);
        //删除location
        for (int i = urlEntity.locationEntities.size() - 1; i >= 0; i--) {
            if (String.valueOf(urlEntity.locationEntities.get(i).id).equals(locationId)) {
                urlEntity.locationEntities.remove(i);
            }
        }
        try {
            if (!applyNginxConfig(urlEntity)) {
                cr.setSuccess(false);
                cr.setErrorDes(messages.format(ComponentsImplResource.CONFIGURE_NGINX_ERROR, ""));
                return cr;
            }
            List<String> ids = nginxServerDao.getAllIdsByLocationId(locationId);
            nginxServerDao.deleteNginxServer(ids.toArray(new String[ids.size()]));
            this.nginxLocationDao.deleteNginxLocationById(new String[]{locationId});
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            //nginx节点已不存在时仍删除数据库中的记录
            if ("nginx node not found".equals(e.getMessage())) {
                List<String> ids = nginxServerDao.getAllIdsByLocationId(locationId);
                nginxServerDao.deleteNginxServer(ids.toArray(new String[ids.size()]));
                this.nginxLocationDao.deleteNginxLocationById(new String[]{locationId});
            } else {
                cr.setSuccess(false);
                cr.setErrorDes(e.getMessage());
                return cr;
            }
        }
        // Reached both after a successful write and on the node-not-found path; other failures
        // return earlier with the history kept.
        this.monitor.removeGeneralGroupHistoricalMonitor(locationId);
        cr.setSuccess(true);
        return cr;
    }

    /**
     * Reuses the url row with the same node, server name and port, or inserts one. In both cases
     * urlEntity.id is set, and then each location is saved.
     */
    private CommonResponse saveUrlEntity(NginxUrlEntity urlEntity, String userName, int userId) {
        CommonResponse cr = new CommonResponse();
        String urlid = nginxUrlDao.checkDomain(urlEntity.nginxNodeId, urlEntity.serverName, urlEntity.port);
        if (StringUtils.isEmpty(urlid)) {
            NginxUrlInfo info = new NginxUrlInfo();
            info.nodeid = urlEntity.nginxNodeId;
            info.servername = urlEntity.serverName;
            // For example, an empty port is stored as "80". urlEntity.port itself stays empty.
            info.port = StringUtils.isEmpty(urlEntity.port)
                    ? "80" : urlEntity.port;
            nginxUrlDao.insertNginxUrl(info);
            urlEntity.id = info.id;
            urlid = String.valueOf(info.id);
        } else {
            urlEntity.id = Integer.parseInt(urlid);
        }
        // The first failing location stops the loop. The url row and the locations saved before it
        // remain in the database.
        if (urlEntity.locationEntities != null) {
            for (int i = 0; i < urlEntity.locationEntities.size(); i++) {
                cr = saveLocationEntity(urlid, urlEntity.locationEntities.get(i), userName, userId);
                if (!cr.getSuccess()) {
                    return cr;
                }
            }
        }
        cr.setSuccess(true);
        return cr;
    }

    /**
     * Inserts one location row and its servers. The stored context path comes from the first
     * server's application address, not from location.contextPath.
     */
    private CommonResponse saveLocationEntity(String urlid, NginxLocationEntity location,
                                              String user, int userId) {
        CommonResponse cr = new CommonResponse();
        NginxLocationInfo info = new NginxLocationInfo();
        info.nginxurlid = Integer.parseInt(urlid);
        info.strategy = location.strategy;
        info.protocol = location.protocol;
        info.name = location.name;
        info.owner = user;
        info.thresholdEntity = location.thresholdEntity;
        // A location needs at least one server. Failure here, and for a missing address or url,
        // carries no error text.
        if (location.serverEntities.isEmpty()) {
            cr.setSuccess(false);
            return cr;
        }

        NginxServerEntity product = location.serverEntities.get(0);
        String path = this.applicationDao.selectAppById(String.valueOf(product.productId)).address;
        if (StringUtils.isEmpty(path)) {
            cr.setSuccess(false);
            return cr;
        }

        int begin = path.indexOf("//");
        begin = begin > 0 ? begin + 2 : 0;
        begin = path.indexOf("/", begin);
        int end = path.indexOf("/", begin + 1);
        path = path.substring(begin > 0 ? begin : 0,
                end > 0 ? end : path.length());
        path = begin > 0 ? path : "/";
        NginxUrlInfo urlInfo = this.nginxUrlDao.getNginxInfoById(urlid);
        if (urlInfo == null) {
            cr.setSuccess(false);
            return cr;
        } else if (this.nginxLocationDao.checkUrl(urlid, path)) {
            cr.setSuccess(false);
            cr.setErrorDes(messages.format(ComponentsImplResource.ADDRESS_EXISTS));
            return cr;
        }

        // Server name plus a fresh uuid gives each location its own name. applyNginxConfig uses it
        // as both the upstream name and the proxy host, which ties each location block to its
        // upstream.
        info.host = urlInfo.servername + "_" + UUID.uuid();
        info.contextPath = path;

        long id = this.nginxLocationDao.insertNginxLocation(info);
        this.operationControlMisComponent.insert(userId, id, 1L);
        // Callers rely on this id: createNginxConf for rollback, and addNginxLocation for rollback
        // and threshold enabling.
        location.id = info.id;
        for (int i = 0; i < location.serverEntities.size(); i++) {
            NginxServerEntity server = location.serverEntities.get(i);
            cr = insertServer(info.id, server.productId, server.weight);
            if (!cr.getSuccess()) {
                return cr;
            }
        }
        cr.setSuccess(true);
        return cr;
    }

    /**
     * Stores one upstream server row. It reports success unless the DAO throws.
     */
    private CommonResponse insertServer(long locationid, int productId, String weight) {
        CommonResponse cr = new CommonResponse();
        NginxServerInfo sInfo = new NginxServerInfo();
        sInfo.locationid = locationid;
        sInfo.productId = productId;
        sInfo.weight = weight;
        this.nginxServerDao.insertNginxServer(sInfo);
        cr.setSuccess(true);
        return cr;
    }

    /**
     * Builds one virtual-server config from the entity and writes it to the node. It returns false
     * when the write fails and throws when a managed node is missing or not running.
     */
    private boolean applyNginxConfig(NginxUrlEntity urlEntity) throws Exception {
        NginxNodeInfo nodeInfo = this.nginxNodeDao.selectNginxNode(String.valueOf(urlEntity.nginxNodeId));
        // The status check applies only to non-imported nodes with a uuid; imported nodes and
        // nodes without a uuid are written to whatever their status. removeNginxLocation matches
        // the "nginx node not found" text.
        if (!NodeSource.IMPORTED.equals(nodeInfo.nodeInfo.nodeSource)
                && StringUtils.isNotBlank(nodeInfo.nodeInfo.uuid)) {
            if (NodeStatus.NOT_FOUND == nodeInfo.nodeInfo.nodeStatus) {
                throw new Exception("nginx node not found");
            } else if (NodeStatus.RUNNING != nodeInfo.nodeInfo.nodeStatus) {
                throw new Exception("nginx node is " + nodeInfo.nodeInfo.nodeStatus.toString());
            }
        }

        NginxVirtualServerConfig vstConfig = new NginxVirtualServerConfig();
        vstConfig.id = String.valueOf(urlEntity.id);
        vstConfig.port = urlEntity.port;
        vstConfig.serverNames = new String[]{urlEntity.serverName};
        int size = urlEntity.locationEntities.size();

        List<NginxUpstreamServer> servers = new ArrayList<NginxUpstreamServer>();
        List<NginxServerLocationConfig> locations = new ArrayList<NginxServerLocationConfig>();
        for (int i = 0; i < size; i++) {
            NginxLocationEntity location = urlEntity.locationEntities.get(i);
            NginxServerLocationConfig locationConfig = new NginxServerLocationConfig();
            locationConfig.matcher = new NginxLocationMatcher();
            // Each location becomes a prefix match on its context path, proxied to the upstream
            // named by location.host.
            locationConfig.matcher.type = NginxLocationMatcher.Type.PREFIX;
            locationConfig.matcher.literal = location.contextPath;
            locationConfig.proxy = new NginxProxyPass();
            locationConfig.proxy.host = location.host;
            locationConfig.proxy.protocol = location.protocol;
            NginxUpstreamServer server = new NginxUpstreamServer();
            List<NginxUpstreamServerInfo> serverList = new ArrayList<NginxUpstreamServerInfo>();

            int productSize = location.serverEntities.size();
            // A location with no servers stops the build: the whole conf file for this url is
            // deleted, and that deletion's result is returned.
            if (productSize <= 0) {
                return deleteConfFile(String.valueOf(urlEntity.id), nodeInfo).getSuccess();
            }

            for (int j = 0; j < productSize; j++) {
                NginxServerEntity product = location.serverEntities.get(j);
                NginxUpstreamServerInfo s = new NginxUpstreamServerInfo();
                // Each server's application address is reduced by IPUtil to host and port for the
                // upstream entry, with the stored weight.
                String address = this.applicationDao.selectAppById(String.valueOf(product.productId)).address;
                s.host = IPUtil.getIPAndPort(address);
                s.weight = product.weight;
                serverList.add(s);
            }
            server.servers = serverList.toArray(new NginxUpstreamServerInfo[serverList.size()]);
            server.name = location.host;
            // Round robin is written as an empty string. Any other strategy is written as its name
            // followed by ";".
            server.tactics = location.strategy.equals(NginxStrategy.round_robin) ? "" : (location.strategy.toString() + ";");
            locations.add(locationConfig);
            servers.add(server);
        }
        vstConfig.upstreamServers = servers.toArray(new NginxUpstreamServer[servers.size()]);
        vstConfig.locationConfigs = locations.toArray(new NginxServerLocationConfig[locations.size()]);
        // A new agent is built for every call from the node's binary path and conf directory. It
        // connects through a client chosen by built-in status, uuid, ip and password.
        NginxAgentImpl nginxImpl = new NginxAgentImpl(nodeInfo.path, nodeInfo.confpath);
        nginxImpl.setClient(this.nginxAgentClientFactory.getClient(
                isBuiltIn(nodeInfo.nodeInfo.id), nodeInfo.nodeInfo.uuid,
                nodeInfo.nodeInfo.ip, nodeInfo.nodeInfo.password));
        nginxImpl.setTemplate(this.template);
        boolean isApplied = false;
        // isApplied is set before the sync, so an exception thrown by the backup sync is only
        // logged and the method still returns true. Only a failed writeVirtualServerConfig yields
        // false.
        try {
            nginxImpl.writeVirtualServerConfig(vstConfig);
            isApplied = true;
            this.keepAlivedComponent.syncUpBackUpNodeNginxConfig();
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
        }
        return isApplied;
    }

    public Template getTmplate() {
        return this.template;
    }

    public void setTemplate(Template value) {
        this.template = value;
    }

    @Override
    public CommonResponse updateNginxUrl(NginxUrlInfo urlInfo) {
        CommonResponse cr = new CommonResponse();
        // buildUrlEntity loads the stored locations. Only the url-level fields are overwritten in
        // memory, so the database keeps the old values until updateUrlInfo.
        NginxUrlEntity urlEntity = buildUrlEntity(String.valueOf(urlInfo.id));
        urlEntity.serverName = urlInfo.servername;
        urlEntity.port = urlInfo.port;
        urlEntity.nginxNodeId = urlInfo.nodeid;
        try {
            if (!applyNginxConfig(urlEntity)) {
                cr.setSuccess(false);
                cr.setErrorDes(messages.format(ComponentsImplResource.CONFIGURE_NGINX_ERROR, ""));
                return cr;
            }
            nginxUrlDao.updateUrlInfo(urlInfo);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            cr.setSuccess(false);
            cr.setErrorDes(e.getMessage());
            return cr;
        }
        cr.setSuccess(true);
        return cr;
    }

    @Override
    public CommonResponse updateLocationInfoAndNginxConf(NginxLocationInfo locationInfo) {
        CommonResponse cr = new CommonResponse();
        NginxUrlEntity urlEntity = getUrlEntityByLocationId(String.valueOf(locationInfo.id));
        for (int i = urlEntity.locationEntities.size() - 1; i >= 0; i--) {
            NginxLocationEntity tempLocation = urlEntity.locationEntities.get(i);
            if (tempLocation.id == locationInfo.id) {
                //保存修改后的名字与发送请求类型
                tempLocation.name = locationInfo.name;
                tempLocation.protocol = locationInfo.protocol;
                //保存修改后的策略
                tempLocation.strategy = locationInfo.strategy;
                //保存修改后的地址contextPath
                tempLocation.contextPath = locationInfo.contextPath;
            }
        }
        try {
            if (!applyNginxConfig(urlEntity)) {
                cr.setSuccess(false);
                cr.setErrorDes(messages.format(ComponentsImplResource.CONFIGURE_NGINX_ERROR, ""));
                return cr;
            }
            cr = updateNginxLocation(locationInfo);

            if (!cr.getSuccess()) {
                return cr;
            }

        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            cr.setSuccess(false);
            cr.setErrorDes(e.getMessage());
            return cr;
        }
        cr.setSuccess(true);
        return cr;

    }

    @Override
    public CommonResponse updateServersAndNginxConf(NginxLocationEntity location) {
        CommonResponse cr = new CommonResponse();
        NginxUrlEntity urlEntity = getUrlEntityByLocationId(String.valueOf(location.id));
        //删除url下被替换的locationEntity
        for (int i = urlEntity.locationEntities.size() - 1; i >= 0; i--) {
            NginxLocationEntity tempLocation = urlEntity.locationEntities.get(i);
            // The stored entry is removed and the incoming one is appended at the end, so this
            // location's block moves to the end of the written file.
            if (tempLocation.id == location.id) {
                location.protocol = tempLocation.protocol;
                location.host = tempLocation.host;
                location.strategy = tempLocation.strategy;
                location.contextPath = tempLocation.contextPath;
                location.name = tempLocation.name;
                location.thresholdEntity = tempLocation.thresholdEntity;
                urlEntity.locationEntities.remove(i);
            }
        }
        urlEntity.locationEntities.add(location);

        try {
            if (!applyNginxConfig(urlEntity)) {
                cr.setSuccess(false);
                cr.setErrorDes(messages.format(ComponentsImplResource.CONFIGURE_NGINX_ERROR, ""));
                return cr;
            }
            // Old server rows are deleted and the new ones inserted only after the write succeeds.
            // The monitor group is then given the uuids of the nodes hosting the new applications.
            String locationId = String.valueOf(location.id);
            List<NginxServerEntity> products = location.serverEntities;
            List<String> ids = nginxServerDao.getAllIdsByLocationId(String.valueOf(location.id));
            nginxServerDao.deleteNginxServer(ids.toArray(new String[ids.size()]));
            for (int i = 0; i < products.size(); i++) {
                addNginxServer(locationId, String.valueOf(products.get(i).productId), products.get(i).weight);
            }
            String[] nodeUuids = getNodeUuids(String.valueOf(location.id));
            this.monitor.updateGeneralGroupNode(String.valueOf(location.id), nodeUuids);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            cr.setSuccess(false);
            cr.setErrorDes(e.getMessage());
            return cr;
        }
        cr.setSuccess(true);
        return cr;
    }

    @Override
    public CommonResponse updateNginxLocation(NginxLocationInfo locationInfo) {
        CommonResponse cr = new CommonResponse();
        this.nginxLocationDao.updateLocationInfo(locationInfo);
        cr.setSuccess(true);
        return cr;
    }

    @Override
    public CommonResponse updateNginxServer(NginxServerInfo serverInfo) {
        CommonResponse cr = new CommonResponse();
        this.nginxServerDao.updateServerInfo(serverInfo);
        cr.setSuccess(true);
        return cr;
    }

    @Override
    public NginxUrlEntity getNginxUrlEntity(String urlid, String user) {
        NginxUrlEntity urlEntity = new NginxUrlEntity();
        loadUrlEntity(urlid, urlEntity, user, 3);
        return urlEntity;
    }

    /**
     * Fills the url fields and, while depth allows, its locations. It returns false only when the
     * url row is missing, leaving the entity at its defaults.
     */
    private boolean loadUrlEntity(String urlid, NginxUrlEntity urlEntity, String user, int depth) {
        NginxUrlInfo urlInfo = this.nginxUrlDao.getNginxInfoById(urlid);
        if (urlInfo == null) {
            return false;
        }

        urlEntity.id = urlInfo.id;
        urlEntity.nginxNodeId = urlInfo.nodeid;
        urlEntity.serverName = urlInfo.servername;
        urlEntity.port = urlInfo.port;

        // Depth 1 stops here and returns the url fields without a location list.
        --depth;
        if (depth <= 0) {
            return true;
        }

        urlEntity.locationEntities = new ArrayList<NginxLocationEntity>();
        List<String> ids = this.nginxLocationDao.getAllIdsByNginxUrlId(urlid);

        for (int i = 0; i < ids.size(); i++) {
            NginxLocationEntity location = new NginxLocationEntity();
            // Locations with no row for this user make loadLocationEntity return false and are
            // left out.
            if (loadLocationEntity(ids.get(i), location, user, depth)) {
                urlEntity.locationEntities.add(location);
            }
        }
        return true;
    }

    /**
     * Fills a location from the first row returned for this id and user, then adds node details.
     * Its servers are loaded only while depth is still above zero after decrementing.
     */
    private boolean loadLocationEntity(String locationid, NginxLocationEntity location, String user, int depth) {
        List<NginxLocationInfo> list = this.nginxLocationDao.getLocationInfo(locationid, user);
        if (list.isEmpty()) {
            return false;
        }
        NginxLocationInfo locationInfo = list.get(0);
        location.id = locationInfo.id;
        location.protocol = locationInfo.protocol;
        location.host = locationInfo.host;
        location.strategy = locationInfo.strategy;
        location.contextPath = locationInfo.contextPath;
        location.name = locationInfo.name;
        location.thresholdEntity = locationInfo.thresholdEntity;

        // 填充nginx节点信息
        fillNodeInfo(location);

        // For example, depth 2 from loadUrlEntity becomes 1 here and the servers load; a depth of
        // 1 stops here.
        --depth;
        if (depth <= 0) {
            return true;
        }

        location.serverEntities = getSortedServerEntities(String.valueOf(locationInfo.id));

        return true;
    }

    /**
     * Servers whose rows, applications or nodes are missing come back null from buildServerEntity
     * and are dropped. The rest are sorted ascending by nodeId.
     */
    private List<NginxServerEntity> getSortedServerEntities(String locationId) {
        List<String> serverIds = nginxServerDao.getAllIdsByLocationId(locationId);
        List<NginxServerEntity> servers = Lists.newArrayList();
        for (int i = 0; i < serverIds.size(); i++) {
            NginxServerEntity serverEntity = buildServerEntity(serverIds.get(i));
            if (serverEntity != null) {
                servers.add(serverEntity);
            }
        }

        Collections.sort(servers, new Comparator<NginxServerEntity>() {
            @Override
            public int compare(NginxServerEntity o1, NginxServerEntity o2) {
                return o1.nodeId > o2.nodeId ? 1 : -1;
            }
        });
        return servers;
    }

    /**
     * Builds a display entity for one server. If the application has a node, name, address, status
     * and user come from that node; otherwise they come from the application record.
     */
    private NginxServerEntity buildServerEntity(String serverId) {

        List<NginxServerInfo> list = this.nginxServerDao.getNginxServerById(serverId);
        if (list.isEmpty()) {
            return null;
        }
        NginxServerEntity es = new NginxServerEntity();
        NginxServerInfo ls = list.get(0);
        es.id = ls.id;
        es.productId = ls.productId;
        es.locationid = ls.locationid;
        es.weight = ls.weight;
        //应用未关联节点时从应用信息中设置，否则从节点信息中设置
        String nodeId = this.appNodeDao.getNodeId(String.valueOf(ls.productId));
        if (StringUtils.isEmpty(nodeId)) {
            ApplicationInfo appinfo = this.applicationDao.selectAppById(String.valueOf(ls.productId));
            if (appinfo == null) return null;
            es.nodeName = appinfo.name;
            es.nodeAddress = appinfo.address;
            //按TCP端口指标判断运行状态，查询失败视为停止
            try {
                // A current value of "3" gives RUNNING and "0" gives STOPPED. A null result or a
                // non-numeric value throws and is treated as STOPPED.
                es.productStatus = Integer.valueOf(this.serviceComponent.queryCurrent(String.valueOf(ls.productId), "M_PortTCP").getValue()) > 0
                        ? ProductStatus.RUNNING : ProductStatus.STOPPED;
            } catch (Exception e) {
                es.productStatus = ProductStatus.STOPPED;
            }

            es.user = appinfo.owner;

        } else {
            NodeInfo nodeInfo = this.node.getNodeById(null, nodeId);
            if (nodeInfo == null)
                return null;
            es.nodeId = nodeInfo.id;
            es.nodeName = nodeInfo.nodeName;
            es.nodeStatus = nodeInfo.nodeStatus;
            // Only the node's first product supplies address and status.
            ProductInfo productInfo = nodeInfo.productInfos.get(0);
            es.nodeAddress = productInfo.address;
            es.productStatus = productInfo.productStatus;
            es.user = nodeInfo.userName;
        }
        return es;
    }

    @Override
    public NginxNodeInfo getNginxNode(String nodeid) {
        NginxNodeInfo info = this.nginxNodeDao.selectNginxNode(nodeid);
        if (info.nodeInfo != null) {
            info.nodeInfo.hostName = this.keepAlivedComponent.getServerName(info.nodeid);
        }
        return info;
    }

    @Override
    public CommonResponse deleteNginxNode(String[] ids) {
        CommonResponse cr = new CommonResponse();

        //删除所有与nginx 集群相关的其他数据
        for (int i = 0; i < ids.length; ++i) {
            List<String> urlIds = this.nginxUrlDao.getAllIdsByNodeId(ids[i]);

            for (int j = 0; j < urlIds.size(); j++) {
                removeUrlLocations(urlIds.get(j));
            }
        }

        this.keepAlivedComponent.deleteBuiltInNodes(ids);
        this.nginxNodeDao.deleteNginxNode(ids);
        cr.setSuccess(true);
        return cr;
    }

    @Override
    public CommonResponse importNginxNode(NginxNodeInfo nodeInfo) {
        CommonResponse response = new CommonResponse();
        //查询是否存在相同节点
        if (this.nginxNodeDao.checkIPExist(nodeInfo.nodeInfo.ip)) {
            response.setSuccess(false);
            response.setErrorDes(messages.format(ComponentsImplResource.NGINX_GROUP_EXISTS));
            return response;
        }

        boolean builtIn = isBuiltIn(nodeInfo.nodeInfo.id);
        //内置节点不检测连接
        if (!builtIn) {
            NginxAgentClient client = this.nginxAgentClientFactory.getClient(
                    builtIn, nodeInfo.nodeInfo.uuid,
                    nodeInfo.nodeInfo.ip, nodeInfo.nodeInfo.password);

            try {
                if (!checkConnection(client)) {
                    response.setSuccess(false);
                    response.setErrorDes(messages.format(ComponentsImplResource.NGINX_INFO_ERROR, ""));
                    return response;
                }
            } finally {
                client.dispose();
            }
        }

        // A missing status becomes UNKNOWN. The node gets a single "nginx" product at its own ip,
        // marked RUNNING.
        if (nodeInfo.nodeInfo.nodeStatus == null) {
            nodeInfo.nodeInfo.nodeStatus = NodeStatus.UNKNOWN;
        }
        nodeInfo.nodeInfo.resourceType = "NGINX";
        nodeInfo.nodeInfo.productInfos = new ArrayList<ProductInfo>();
        ProductInfo p = new ProductInfo();
        p.address = nodeInfo.nodeInfo.ip;
        p.name = "nginx";
        p.productStatus = ProductStatus.RUNNING;
        nodeInfo.nodeInfo.productInfos.add(p);

        // A result above zero counts as success and is returned through errorDes, which init reads
        // as the new node id.
        int result = nginxNodeDao.insertNginxNode(nodeInfo);

        if (result <= 0) {
            response.setSuccess(false);
            response.setErrorDes(messages.format(ComponentsImplResource.IMPORT_NGINX_ERROR));
        } else {
            response.setErrorDes(String.valueOf(result));
            response.setSuccess(true);
            return response;
        }
        return response;
    }

    /**
     * Runs a harmless command to test the client. Any exception means no connection and is logged
     * at debug level.
     */
    private boolean checkConnection(NginxAgentClient client) {
        boolean isConnect = true;
        try {
            //执行简单命令检测连接是否可用
            client.execute("cd /etc");
        } catch (Exception e) {
            isConnect = false;
            logger.debug(e.getMessage(), e);
        }
        return isConnect;
    }

    @Override
    public List<NginxUrlEntity> getNginxUrls(String nodeid, String user) {
        List<NginxUrlInfo> urlInfos = this.nginxUrlDao.getAllUrlByNodeId(nodeid);
        List<NginxUrlEntity> urls = new ArrayList<NginxUrlEntity>();
        for (int i = 0; i < urlInfos.size(); i++) {
            NginxUrlEntity url = getNginxUrlEntity(String.valueOf(urlInfos.get(i).id), user);
            urls.add(url);
        }
        return urls;
    }

    @Override
    public NginxLocationEntity getNginxLocationEntity(String locationid, String user) {
        NginxLocationEntity locationEntity = new NginxLocationEntity();
        loadLocationEntity(locationid, locationEntity, user, 2);
        fillNodeInfo(locationEntity);
        return locationEntity;
    }

    /**
     * Follows location to url to node. nginxServerInfo is left untouched when any link in that
     * chain is missing.
     */
    private NginxLocationEntity fillNodeInfo(NginxLocationEntity locationEntity) {
        String urlId = this.nginxLocationDao.getUrlIdById(String.valueOf(locationEntity.id));
        NodeInfo nodeInfo = null;

        if (urlId != null) {
            NginxUrlInfo nginxInfo = this.nginxUrlDao.getNginxInfoById(urlId);
            if (nginxInfo != null) {
                int nodeId = nginxInfo.nodeid;
                nodeInfo = this.node.getNodeById(null, String.valueOf(nodeId));
            }
        }
        if (nodeInfo != null) {
            locationEntity.nginxServerInfo = nodeInfo;
        }
        return locationEntity;
    }

    @Override
    public List<NginxUrlEntity> getNginxAllUrl(String user) {
        List<NginxUrlInfo> urlInfos = this.nginxUrlDao.getAllUrl();
        List<NginxUrlEntity> urls = new ArrayList<NginxUrlEntity>();
        for (int i = 0; i < urlInfos.size(); i++) {
            NginxUrlEntity url = getNginxUrlEntity(String.valueOf(urlInfos.get(i).id), user);
            urls.add(url);
        }
        return urls;
    }

    @Override
    public List<String> getServerNodeIds(String[] locationIds) {
        List<String> appIds = this.nginxServerDao.getProductIds(locationIds);
        Set<String> nodeIdsSet = new HashSet<String>();

        for (int i = 0; i < appIds.size(); i++) {
            String nodeId = this.appNodeDao.getNodeId(appIds.get(i));

            if (StringUtils.isNotEmpty(nodeId)) {
                nodeIdsSet.add(nodeId);
            }
        }

        return new ArrayList<String>(nodeIdsSet);
    }

    @Override
    public List<String> getAppIds() {
        return nginxServerDao.getProductIds(null);
    }

    @Override
    public boolean updateThreshold(String locationInfoId, ThresholdEntity thresholdEntity) {
        return this.nginxAgent.updateThreshold(locationInfoId, thresholdEntity);
    }

    @Override
    public boolean disableThreshold(String locationInfoId) {
        return this.nginxAgent.disableThreshold(locationInfoId);
    }

    @Override
    public boolean enableThreshold(String locationInfoId) {
        return this.nginxAgent.enableThreshold(locationInfoId);
    }

    @Override
    public NodePerformanceInfo getRealTimePerformance(String urlId, MetricType metricType, int range) {
        List<String> appIds = this.nginxServerDao.getProductIds(new String[]{urlId});
        Set<NodeInfo> nodeInfos = Sets.newHashSet();
        for (int i = 0; i < appIds.size(); i++) {
            String nodeId = this.appNodeDao.getNodeId(appIds.get(i));
            if (StringUtils.isNoneEmpty(nodeId)) {
                NodeInfo nodeInfo = this.node.getNodeById(null, nodeId);
                if (nodeInfo != null) {
                    nodeInfos.add(nodeInfo);
                }
            }
        }

        NodePerformanceInfo nPerformanceInfo = new NodePerformanceInfo();
        // The matrix is nodes × range. Slots with no data stay 0.0.
        nPerformanceInfo.yValues = new double[nodeInfos == null ? 0 : nodeInfos.size()][range];
        nPerformanceInfo.legends = new LegendInfo[nodeInfos == null ? 0 : nodeInfos.size()];
        if (nodeInfos == null) return nPerformanceInfo;
        Iterator<NodeInfo> it = nodeInfos.iterator();
        for (int i = 0; i < nodeInfos.size(); i++) {
            NodeInfo node = it.next();
            LegendInfo legend = new LegendInfo();
            List<PerformanceInfo> pInfos = this.data.getRealTimePerformanceInfo(node.uuid, metricType, range);
            if (pInfos != null && pInfos.size() > 0) {
                // Samples are right-aligned to the newest slot. For example, with range 10 and 4
                // samples, j runs 6 to 9 while z runs 0 to 3, and slots 0 to 5 stay zero.
                for (int j = range - pInfos.size(), z = 0; j < range; j++, z++) {
                    nPerformanceInfo.yValues[i][j] = pInfos.get(z).yValue;
                }
                legend.label = getNodeAddress(node);
                nPerformanceInfo.legends[i] = legend;
            } else {
                legend.label = getNodeAddress(node);
                nPerformanceInfo.legends[i] = legend;
            }
        }
        return nPerformanceInfo;
    }

    @Override
    public boolean isBuiltIn(int nodeid) {
        return this.keepAlivedComponent.existNodeId(nodeid);
    }

    /**
     * Called after the setters. It imports the built-in node and registers its new id with
     * keepalived only if the import succeeds; if the ip already exists, the import fails and
     * nothing is registered.
     */
    public void init() {
        NginxNodeInfo builtInNode = this.keepAlivedComponent.getBuiltInNginx();
        if (builtInNode != null) {
            CommonResponse cr = importNginxNode(builtInNode);
            if (cr.getSuccess()) {
                //将内置的nginxNodeId 加入 keepAlivedComponent 中
                keepAlivedComponent.addBuiltInNode(cr.getErrorDes());
            }
        }
    }

    /**
     * A node with exactly one product shows that product's ip:port. Otherwise it shows the node
     * ip.
     */
    private String getNodeAddress(NodeInfo node) {
        List<ProductInfo> apps = node.productInfos;
        if (apps != null && apps.size() == 1) {
            return IPUtil.getIPAndPort(apps.get(0).address);
        }
        return node.ip;
    }

    /**
     * Resolves the url that owns the location and builds its full entity.
     */
    private NginxUrlEntity getUrlEntityByLocationId(String locationId) {
        return buildUrlEntity(nginxLocationDao.getUrlIdById(locationId));
    }

    /**
     * Loads the url and every location with no user filter. Servers carry only id, location,
     * product and weight, which is what applyNginxConfig reads. No node details or status are
     * added.
     */
    private NginxUrlEntity buildUrlEntity(String urlid) {
        NginxUrlEntity urlEntity = new NginxUrlEntity();
        List<NginxLocationEntity> locations = new ArrayList<NginxLocationEntity>();
        NginxUrlInfo urlInfo = this.nginxUrlDao.getNginxInfoById(urlid);

        urlEntity.id = urlInfo.id;
        urlEntity.nginxNodeId = urlInfo.nodeid;
        urlEntity.port = urlInfo.port;
        urlEntity.serverName = urlInfo.servername;
        List<NginxLocationInfo> locationInfos = nginxLocationDao.selectNginxLocation(urlid, "");
        int size = locationInfos.size();
        for (int i = 0; i < size; i++) {
            NginxLocationEntity location = new NginxLocationEntity();
            List<NginxServerEntity> servers = new ArrayList<NginxServerEntity>();
            NginxLocationInfo locationInfo = locationInfos.get(i);
            location.id = locationInfo.id;
            location.contextPath = locationInfo.contextPath;
            location.host = locationInfo.host;
            location.thresholdEntity = locationInfo.thresholdEntity;
            location.name = locationInfo.name;
            location.protocol = locationInfo.protocol;
            location.strategy = locationInfo.strategy;

            List<NginxServerInfo> serverInfos = this.nginxServerDao.selectNginxServer(String.valueOf(locationInfo.id));
            int s_size = serverInfos.size();
            for (int j = 0; j < s_size; j++) {
                NginxServerInfo serverInfo = serverInfos.get(j);
                NginxServerEntity server = new NginxServerEntity();
                server.id = serverInfo.id;
                server.locationid = serverInfo.locationid;
                server.productId = serverInfo.productId;
                server.weight = serverInfo.weight;
                servers.add(server);
            }
            location.serverEntities = servers;
            locations.add(location);
        }
        urlEntity.locationEntities = locations;

        return urlEntity;
    }

    /**
     * 获取location下各应用所在节点的uuid
     *
     * @param locationId
     * @return
     */
    private String[] getNodeUuids(String locationId) {
        List<String> appIds = this.nginxServerDao.getProductIds(new String[]{locationId});

        // A set, so a node hosting several applications in the location contributes its uuid once.
        Set<String> uuids = new HashSet<String>();

        for (int i = 0; i < appIds.size(); i++) {
            String nodeId = this.appNodeDao.getNodeId(appIds.get(i));

            if (StringUtils.isNotEmpty(nodeId)) {
                NodeInfo nodeInfo = this.node.getNodeById(null, nodeId);
                uuids.add(nodeInfo.uuid);
            }
        }

        return uuids.toArray(new String[uuids.size()]);
    }
}
