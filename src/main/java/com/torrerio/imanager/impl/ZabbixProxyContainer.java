/*
 * Finds the Docker network a proxy container is attached to and connects other containers to that
 * network. The network entry is looked up lazily by inspecting the container named by
 * proxyContainerId through dockerClient, so both setters must run before the first getAlias or
 * connectToNetwork call. Once found, the entry is kept and reused by both public methods.
 */
package com.torrerio.imanager.impl;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.ConnectToNetworkCmd;
import com.github.dockerjava.api.command.InspectContainerCmd;
import com.github.dockerjava.api.model.ContainerNetwork;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.ConcurrentInitializer;

public class ZabbixProxyContainer {
	private DockerClient dockerClient;
	/**
	 * initialize runs only on the first successful get(); later calls reuse that entry even if the
	 * container's networks change.
	 */
	private ConcurrentInitializer<Map.Entry<String, ContainerNetwork>> containerNetworkEntry = new LazyInitializer<Map.Entry<String, ContainerNetwork>>() {
		@Override
		protected Map.Entry<String, ContainerNetwork> initialize() throws ConcurrentException {
			return inspectNetworkEntry();
		}
	};
	private String proxyContainerId;

	public String getAlias() {
		Map.Entry<String, ContainerNetwork> networkEntry = getNetworkEntry();
		List<String> aliases = networkEntry.getValue().getAliases();
		if (aliases != null) {
			// Only the first alias is returned; an empty but non-null list makes get(0) throw
			// IndexOutOfBoundsException.
			String alias = aliases.get(0);
			return alias;
		}
		return "";
	}

	private Map.Entry<String, ContainerNetwork> getNetworkEntry() {
		try {
			Map.Entry<String, ContainerNetwork> network = this.containerNetworkEntry.get();
			return network;
		} catch (ConcurrentException e) {
			// ConcurrentException is checked, so it is wrapped to give callers an unchecked
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public void connectToNetwork(String containerId) {
		try (ConnectToNetworkCmd connectToNetworkCmd = dockerClient.connectToNetworkCmd()) {
			ContainerNetwork containerNetwork = new ContainerNetwork();
			// The container's ID doubles as its alias on the network, so other members can reach
			// it by that name.
			containerNetwork.withAliases(Lists.newArrayList(containerId));
			connectToNetworkCmd.withNetworkId(getNetworkEntry().getKey()).withContainerId(containerId)
					.withContainerNetwork(containerNetwork).exec();
		}
	}

	private Map.Entry<String, ContainerNetwork> inspectNetworkEntry() {
		try (InspectContainerCmd inspectContainerCmd = this.dockerClient.inspectContainerCmd(proxyContainerId)) {
			// Takes the first network in the inspect result's map, which with several networks
			// depends on that map's iteration order; a container with no networks gives null and
			// checkNotNull throws NullPointerException.
			Map.Entry<String, ContainerNetwork> networkEntry = Iterables
					.getFirst(inspectContainerCmd.exec().getNetworkSettings().getNetworks().entrySet(), null);
			Preconditions.checkNotNull(networkEntry);
			return networkEntry;
		}
	}

	public void setProxyContainerId(String value) {
		this.proxyContainerId = value;
	}

	public void setDockerClient(DockerClient value) {
		this.dockerClient = value;
	}

}
