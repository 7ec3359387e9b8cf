/*
 * Looks up a node by IP through the node API from BeanFactory and adds a configure-cluster entry
 * to the timelines. It then opens a management client with the fixed root user and the node
 * password, and hands the setting to UpdateIServerTask for that node. The client is disposed
 * whether or not the inner task succeeds. Setters return this so they can be chained, and
 * remoteFactory must be set before run.
 */
package com.torrerio.icloud.impl;

import com.google.common.base.Preconditions;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.api.RemoteFactory;
import com.torrerio.icloud.api.Timeline;
import com.torrerio.icloud.api.VmManagementClient;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.ServerSetting;
import com.torrerio.icloud.impl.resource.ComponentsImplMessage;
import com.torrerio.icloud.impl.web.APIFactory;
import com.torrerio.icloud.impl.web.BeanFactory;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.io.IOException;

/**
 * Applies a {@link ServerSetting} to the iServer of the node with the given IP, with a client from the
 * {@link RemoteFactory}.
 */
public class UpdateClusterConfigTask {

	private static final String USER = "root";

	private final String ip;
	private final ServerSetting serverSetting;
	private long[] timelineIds;
	private RemoteFactory remoteFactory;
	private Timeline timeline;

	public UpdateClusterConfigTask(String ip, ServerSetting serverSetting) {
		this.ip = ip;
		this.serverSetting = serverSetting;
	}

	public UpdateClusterConfigTask setTimelineId(long[] value) {
		// Clones the array so that later changes by the caller do not alter the ids this task
		// writes to.
		this.timelineIds = value == null ? null : value.clone();
		return this;
	}

	public UpdateClusterConfigTask setRemoteFactory(RemoteFactory value) {
		this.remoteFactory = value;
		return this;
	}

	public UpdateClusterConfigTask setTimeline(Timeline value) {
		this.timeline = value;
		return this;
	}

	public void run() throws IOException, InterruptedException {
		// Failing checks throw IllegalStateException for missing wiring and
		// IllegalArgumentException for an unknown IP, and both happen before any timeline entry is
		// written or any connection is opened.
		Preconditions.checkState(remoteFactory != null, "RemoteFactory is not set.");
		APIFactory factory = BeanFactory.getAPIFactory();
		Node node = factory == null ? null : factory.getNode();
		Preconditions.checkState(node != null, "Node API is not available.");
		NodeInfo nodeInfo = node.getNodeByIP(ip);
		Preconditions.checkArgument(nodeInfo != null, "no node with IP %s.", ip);

		if (timeline != null && timelineIds != null) {
			timeline.insert(timelineIds, ComponentsImplMessage.create(ComponentsImplResource.TIMELINE_CONFIGURE_CLUSTER));
		}
		// Only the first product's address is used; a node without products leaves it null, and
		// the inner task then skips waiting for the server to answer.
		String address = nodeInfo.productInfos == null || nodeInfo.productInfos.isEmpty() ? null
				: nodeInfo.productInfos.get(0).address;
		VmManagementClient client = remoteFactory.getClient(ip, USER, nodeInfo.password);
		try {
			UpdateIServerTask task = new UpdateIServerTask(serverSetting).ip(ip).uuid(nodeInfo.uuid).address(address)
					.client(client).setTimelineId(timelineIds);
			task.setTimeline(timeline);
			task.run();
		} finally {
			client.dispose();
		}
	}
}
