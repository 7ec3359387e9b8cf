/*
 * Runs the Jersey servlet container and, when it is initialised as a filter, registers real-time
 * and historical monitors for existing nodes and for nginx locations whose thresholds are enabled.
 * The collaborators are static fields that the static setters must fill before init runs, because
 * registerMonitors reads them directly. Top-level nodes are handled by resource type: a cluster
 * gathers the uuids of its child nodes, and any other node uses its own uuid. Each location
 * resolves its uuids through product ids and app node ids.
 */
package com.torrerio.imanager.impl.web;

import com.torrerio.icloud.api.Monitor;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.commontypes.MonitorEntity;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryNodesRequest;
import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.icloud.commontypes.ThresholdStatus;
import com.torrerio.icloud.impl.web.BeanFactory;
import com.torrerio.imanager.commontypes.NginxLocationInfo;
import com.torrerio.imanager.dao.AppNodeDao;
import com.torrerio.imanager.dao.NginxLocationDao;
import com.torrerio.imanager.dao.NginxServerDao;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class WebHandler extends ServletContainer {
	private static final long serialVersionUID = 5998498248354694934L;

	/**
	 * These fields are shared by all instances and are written only through the static setters
	 * below.
	 */
	private static NginxLocationDao nginxLocationDao;
	private static NginxServerDao nginxServerDao;
	private static Node node;
	private static Monitor monitor;
	private static AppNodeDao appNodeDao;

	public WebHandler(ResourceConfig resourceConfig) {
		super(resourceConfig);
	}

	public static void setNginxLocationDao(NginxLocationDao nginxLocationDao) {
		WebHandler.nginxLocationDao = nginxLocationDao;
	}

	public static void setNginxServerDao(NginxServerDao nginxServerDao) {
		WebHandler.nginxServerDao = nginxServerDao;
	}

	public static void setNode(Node node) {
		WebHandler.node = node;
	}

	public static void setMonitor(Monitor monitor) {
		WebHandler.monitor = monitor;
	}

	public static void setAppNodeDao(AppNodeDao appNodeDao) {
		WebHandler.appNodeDao = appNodeDao;
	}
	
	public void destroy() {
    }
	
	private void registerMonitors() {
		// Registration is skipped when BeanFactory has no API factory or that factory has no node
		// service. Even after this check, the queries below use the static node field, not the
		// factory's node.
		if (BeanFactory.getAPIFactory() != null && BeanFactory.getAPIFactory().getNode() != null) {
			QueryNodesRequest qr = new QueryNodesRequest();
			qr.pageSize = -1;
			Page<NodeInfo> nodePage = node.queryNodes(qr);
			if (nodePage != null && nodePage.getList() != null) {
				for (NodeInfo nodeInfo : nodePage.getList()) {
					// Only root nodes are registered here. A node with a positive parentId, a null
					// status or status CREATING is skipped, because cluster members are collected
					// through their parent in addClusterMonitor.
					if (nodeInfo.parentId > 0 || nodeInfo.nodeStatus == null || nodeInfo.nodeStatus.equals(NodeStatus.CREATING)) {
						continue;
					}
					addNodeMonitor(monitor, node, nodeInfo);
				}
			}
			// Both filter arguments are null. Only locations whose threshold status is ENABLED get
			// a monitor.
			List<NginxLocationInfo> nginxLocationInfoList = nginxLocationDao.selectNginxLocation(null, null);
			for (int i = 0; i < nginxLocationInfoList.size(); i++) {
				if(ThresholdStatus.ENABLED.equals(nginxLocationInfoList.get(i).thresholdEntity.thresholdStatus)) {
					addLocationMonitor(String.valueOf(nginxLocationInfoList.get(i).id));
				}
			}
		}
	}
	
	private void addNodeMonitor(Monitor monitor, Node node, NodeInfo nodeInfo) {
		if (monitor == null || nodeInfo == null) {
			return;
		}
		// resourceType is compared exactly with "CLUSTER". A non-cluster node without a uuid gets
		// no monitor.
		if (nodeInfo.resourceType.equals("CLUSTER")) {
			addClusterMonitor(monitor, node, nodeInfo);
		} else {
			if (nodeInfo.uuid == null) {
				return;
			}
			MonitorEntity mEntity = new MonitorEntity();
			mEntity.id = String.valueOf(nodeInfo.id);
			mEntity.uuids = new String[]{nodeInfo.uuid};
			monitor.addNodeRealTimeMonitor(mEntity);
		}
	}
	private void addClusterMonitor(Monitor monitor, Node node, NodeInfo nodeInfo) {
		List<NodeInfo> nodes = node.getNodesByParentId(String.valueOf(nodeInfo.id));
		MonitorEntity entity = new MonitorEntity();
		entity.id = String.valueOf(nodeInfo.id);
		List<String> uuids = new ArrayList<>();
		// Children with blank uuids are dropped, so a cluster of three children where one has no
		// uuid is monitored with two uuids.
		for (NodeInfo info : nodes) {
			if(StringUtils.isNotBlank(info.uuid)) {
				uuids.add(info.uuid);
			}
		}
		ThresholdEntity thresholdEntity = nodeInfo.thresholdEntity;
		entity.uuids = uuids.toArray(new String[uuids.size()]);
		monitor.addNodeRealTimeMonitor(entity);
		// The real-time monitor is always added. The historical one is added only when the parent
		// cluster's threshold is ENABLED, and it reuses the same entity.
		if(thresholdEntity.thresholdStatus.equals(ThresholdStatus.ENABLED)) {
			monitor.addClusterHistoricalMonitor(entity, thresholdEntity);
		}
	}
	private void addLocationMonitor(String locationId){
		List<NginxLocationInfo> nginxLocationInfoList = nginxLocationDao.getLocationInfo(locationId,
				null);
		MonitorEntity mEntity = new MonitorEntity();
		mEntity.id = locationId;
		mEntity.uuids = getProductUuids(locationId);
		// The threshold comes from the first row returned for this location id, so the lookup must
		// return at least one row.
		ThresholdEntity thresholdEntity = nginxLocationInfoList.get(0).thresholdEntity;
		monitor.addGeneralGroupHistoricalMonitor(mEntity, thresholdEntity);

	}
	private String[] getProductUuids(String groupId) {
		List<String> productUuids = new ArrayList<>();
		List<String> productIds = nginxServerDao.getProductIds(new String[]{groupId});
		for (int i = 0; i < productIds.size(); i++) {
			// Products without a node id are skipped. Each node id that is found is resolved to
			// its node, and that node's uuid is added, so the array can be shorter than the
			// product list.
			String nodeId = appNodeDao.getNodeId(productIds.get(i));
			if (StringUtils.isNotEmpty(nodeId)) {
				NodeInfo nodeInfo = node.getNodeById(null, nodeId);
				productUuids.add(nodeInfo.uuid);
			}
		}
		return productUuids.toArray(new String[productUuids.size()]);
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		// The container is initialised first. Monitor registration runs after it, once for each
		// filter init.
		super.init(config);
		registerMonitors();
	}
}
