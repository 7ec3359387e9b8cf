/*
 * Reacts to load readings for a group of virtual machines by scaling the group out or in.
 * processMaximum starts one stopped machine among the readings' uuids. When none is stopped and
 * the threshold allows creation, it hands a template and a reference node to the group node
 * controller to create machines instead. processMinimum collects the running machines that no
 * other nginx location also uses, then either lets the controller shrink the group or stops the
 * first such machine. Node lookups go through the injected Node, VM power changes go through
 * getVirtualization, and the DAOs work out which nodes other locations share and record a
 * conflict.
 */
package com.torrerio.imanager.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.api.GeneralGroupNodeController;
import com.torrerio.icloud.api.Monitor;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.api.PerformanceListener;
import com.torrerio.icloud.api.Template;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.PerformanceEntity;
import com.torrerio.icloud.commontypes.QueryNodesRequest;
import com.torrerio.icloud.commontypes.TemplateInfo;
import com.torrerio.icloud.impl.DefaultVirtualizationImpl;
import com.torrerio.icloud.impl.web.APIFactory;
import com.torrerio.icloud.impl.web.BeanFactory;
import com.torrerio.imanager.commontypes.NginxLocationInfo;
import com.torrerio.imanager.dao.AppNodeDao;
import com.torrerio.imanager.dao.NginxLocationDao;
import com.torrerio.imanager.dao.NginxServerDao;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public class GeneralGroupPerformance implements PerformanceListener {

	private static MessageConveyor<ComponentsImplResource> resourceMessages = new MessageConveyor<>(
			ComponentsImplResource.class);
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory(resourceMessages);
	private static LocLogger logger = loggerFactory.getLocLogger(GeneralGroupPerformance.class);
	/**
	 * All of these collaborators are set through the setters, and the process methods dereference
	 * them without null checks, so they must be set before the first reading arrives.
	 */
	private Node node;
	private Virtualization virtualization;
	private NginxServerDao nginxServerDao;
	private NginxLocationDao nginxLocationDao;
	private Template template;
	private Monitor monitor;
	private GeneralGroupNodeController generalGroupNodeController;
	private AppNodeDao appNodeDao;

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public void setGeneralGroupNodeController(GeneralGroupNodeController generalGroupNodeController) {
		this.generalGroupNodeController = generalGroupNodeController;
	}

	public void setNginxServerDao(NginxServerDao nginxServerDao) {
		this.nginxServerDao = nginxServerDao;
	}

	public void setNginxLocationDao(NginxLocationDao nginxLocationDao) {
		this.nginxLocationDao = nginxLocationDao;
	}

	public void setMonitor(Monitor monitor) {
		this.monitor = monitor;
	}

	public void setAppNodeDao(AppNodeDao appNodeDao) {
		this.appNodeDao = appNodeDao;
	}

	/**
	 * 初始化节点和虚拟化对象
	 */
	void setup(Virtualization virtualization, Node node) {
		// Lets a caller fix both collaborators at once; a non-null virtualization set here takes
		// precedence over any factory lookup.
		this.node = node;
		this.virtualization = virtualization;
	}

	/**
	 * Resolves in order: the field set by setup, then the Virtualization from the shared
	 * APIFactory, and otherwise a new DefaultVirtualizationImpl created on every call.
	 */
	private Virtualization getVirtualization() {
		if (this.virtualization != null) {
			return this.virtualization;
		}
		APIFactory factory = BeanFactory.getAPIFactory();
		if (factory != null) {
			return factory.getVirtualization();
		} else {
			return new DefaultVirtualizationImpl();
		}
	}

	/**
	 * Scales out by one step per call: if any queried node is STOPPED, the first one is marked
	 * starting, its update time is refreshed and its VM is started, and nothing is created. A null
	 * performance is ignored.
	 */
	@Override
	public void processMaximum(PerformanceEntity performance) {
		if (performance == null) {
			return;
		}
		// 查询条件中不加分组ID过滤，只按uuid查询
		QueryNodesRequest request = new QueryNodesRequest();
		request.pageSize = -1;
		request.uuids = performance.uuids;
		List<NodeInfo> allNodes = node.queryNodes(request).getList();
		boolean result = true;
		// The loop breaks after the first stopped node, so at most one VM is started per reading.
		for (NodeInfo nodeInfo : allNodes) {
			if (!nodeInfo.nodeStatus.equals(NodeStatus.STOPPED)) {
				continue;
			}
			// 当小组负载超出联动规则最大值且小组内存在停止的虚拟机时候启动虚拟机
			String[] ids = { String.valueOf(nodeInfo.id) };
			this.node.starting(ids);
			this.node.updateNodeUpdateTime(ids);
			this.getVirtualization().startVM(nodeInfo.uuid);
			logger.info(resourceMessages.format(ComponentsImplResource.START_VM, nodeInfo.hostName));
			result = false;
			break;
		}
		// Creation runs only when no stopped node was found and the threshold allows at least one
		// new machine; a maxCreateCount of zero or less disables it.
		if (result && performance.threshold.maxCreateCount > 0) {
			// 查找小组内有模版的虚拟机，根据其模版创建虚拟机
			NodeInfo referenceNode = null;
			TemplateInfo templateInfo = null;
			for (NodeInfo nodeInfo : allNodes) {
				// templateInfo is overwritten on each pass. If no node's resource type has a
				// template, it ends as null and referenceNode stays null, and both are passed on
				// as they are.
				templateInfo = template.getTemplateInfo(nodeInfo.resourceType);
				if (templateInfo != null) {
					templateInfo.relatedInfo.description = "dynamically created";
					referenceNode = nodeInfo;
					break;
				}
			}
			// Lists.transform gives a lazy view of the uuids, and Sets.newHashSet copies it, so
			// the controller receives a deduplicated set of every queried node's uuid, stopped or
			// running.
			List<String> generalIds = Lists.transform(allNodes, new Function<NodeInfo, String>() {

				public String getUuid(NodeInfo input) {
					return input.uuid;
				}

				@Override
				public String apply(NodeInfo input) {
					return getUuid(input);
				}

			});
			this.generalGroupNodeController.increment(performance.id, performance.threshold.maxCreateCount,
					templateInfo, referenceNode, Sets.newHashSet(generalIds));
		}
	}

	/**
	 * Scales in only when the remaining machines could carry the load, and never stops a machine
	 * that another location shares; at most one VM is stopped per call.
	 */
	@Override
	public void processMinimum(PerformanceEntity performance) {
		if (performance == null) {
			return;
		}
		// 小组内有两台及以上虚拟机时才进行判断
		if (performance.uuids.length < 2) {
			return;
		}
		// 平均利用资源
		float useResource = (float) ((double) performance.total / (performance.uuids.length - 1));
		if (useResource >= performance.threshold.maxUsage && !MetricType.RAM.equals(performance.threshold.metricType)) {
			// 如果平均利用率大于联动规则配置的平均值，不能进行缩容
			return;
		}
		boolean hasConflict = false;
		// 查询条件中不加分组ID过滤，只按uuid查询
		QueryNodesRequest request = new QueryNodesRequest();
		request.pageSize = -1;
		request.uuids = performance.uuids;
		List<NodeInfo> generalGroupNodes = this.node.queryNodes(request).getList();
		// 待删除的虚拟机
		NodeInfo removedNode = null;
		List<NodeInfo> runningGeneralGroupNodes = Lists.newLinkedList();
		// Ids of nodes that other nginx locations also use; these are never chosen as scale-in
		// candidates.
		Set<String> alsoUsingNodes = getOtherNodeIds(performance.id);
		// 过滤已关机的主机，只对运行中的主机进行监测
		for (NodeInfo nodeInfo : generalGroupNodes) {
			if (!nodeInfo.nodeStatus.equals(NodeStatus.RUNNING)) {
				continue;
			}
			// A shared node only marks a conflict and is left out of the candidates, so
			// removedNode becomes the first unshared running node in query order.
			if (containsId(String.valueOf(nodeInfo.id), alsoUsingNodes)) {
				hasConflict = true;
				continue;
			} else {
				if (removedNode == null) {
					removedNode = nodeInfo;
				}
				runningGeneralGroupNodes.add(nodeInfo);
			}
		}
		// Reached when every running node is shared with another location: the conflict is
		// recorded on the location and the group's historical monitor registered under the same id
		// is removed.
		if (hasConflict && removedNode == null) {
			// 如果有冲突，且无可以按缩容规则关闭的节点，则移除监控
			this.nginxLocationDao.conflictThreshold(performance.id);
			this.monitor.removeGeneralGroupHistoricalMonitor(performance.id);
		}
		// 两台虚拟机以上的情况下才能进行缩容
		if (runningGeneralGroupNodes.size() > 1) {
			// 如果可以减少使用率监控的虚拟机，则直接返回
			if (this.generalGroupNodeController.decrement(performance.id, runningGeneralGroupNodes)) {
				// A true result means the controller handled the shrink itself, so no VM is
				// stopped here.
				return;
			}
			// 否则关闭第一台可关闭的运行中虚拟机
			if (removedNode != null) {
				// With more than one candidate, removedNode is always set. The node is marked
				// stopping and its update time is refreshed before the VM stop call, in the same
				// order as the start path.
				String[] ids = { String.valueOf(removedNode.id) };
				this.node.stopping(ids);
				this.node.updateNodeUpdateTime(ids);
				this.getVirtualization().stopVM(removedNode.uuid);
				logger.info(resourceMessages.format(ComponentsImplResource.STOP_VM, removedNode.hostName));
				return;
			}
		}

	}

	/**
	 * A null or empty set holds no ids, so this returns false without querying it.
	 */
	private boolean containsId(String nodeId, Set<String> ids) {
		if (CollectionUtils.isEmpty(ids)) {
			return false;
		}
		return ids.contains(nodeId);
	}

	/**
	 * locationId must not be null, since equals is called on it. Other locations' ids go into an
	 * array sized for all locations, which copyOf then trims to the filled count; for example, 5
	 * locations with one match give 4 ids. With no other location, an empty set is returned.
	 */
	private Set<String> getOtherNodeIds(String locationId) {
		// 查询所有location中非当前传入的locationId的集合，
		// 用以判断哪些节点也被其他nginx服务使用。
		List<NginxLocationInfo> infos = this.nginxLocationDao.getLocationInfo(null, null);
		String[] otherLocationIds = new String[infos.size()];
		int count = 0;
		for (int i = 0; i < infos.size(); i++) {
			String currentId = String.valueOf(infos.get(i).id);
			// 忽略掉待重置监控阀值的locationId
			if (locationId.equals(currentId)) {
				continue;
			}
			otherLocationIds[count++] = currentId;
		}
		if (count > 0) {
			return resolveNodeIds(Arrays.copyOf(otherLocationIds, count));
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Maps location ids to product ids, each product to its app node id, and each node id to the
	 * node's own id as a string, the same form processMinimum compares with
	 * String.valueOf(nodeInfo.id). Products without a node id are skipped, and the HashSet drops
	 * duplicates.
	 */
	private Set<String> resolveNodeIds(String[] otherLocationIds) {
		// 通过location查询NginxServer关联的ProductId
		List<String> productIds = this.nginxServerDao.getProductIds(otherLocationIds);
		Set<String> nodeIds = new HashSet<String>();
		// 通过ProductId找到AppNode中的NODE_ID，再通过NodeId找到节点ID
		for (int i = 0; i < productIds.size(); i++) {
			String nodeId = this.appNodeDao.getNodeId(productIds.get(i));
			if (StringUtils.isNotEmpty(nodeId)) {
				nodeIds.add(String.valueOf(this.node.getNodeById(null, nodeId).id));
			}
		}
		return nodeIds;
	}

}
