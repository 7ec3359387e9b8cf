/*
 * Manages one Docker container, found by name, that runs with VIRTUAL_IP and INTERFACE environment
 * variables. It can recreate the container, start it when it is not up, remove it, list or restart
 * containers, and report whether it runs. The list, create, start and remove commands come from
 * injected factories, so the container each command acts on depends on how those factories are
 * configured. The name is used only to match listings and to inspect. Recreate, remove and
 * start-if-stopped are synchronized on this instance, so they do not interleave.
 */
package com.torrerio.imanager.components.impl;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.ListContainersCmd;
import com.github.dockerjava.api.command.RemoveContainerCmd;
import com.github.dockerjava.api.command.StartContainerCmd;
import com.github.dockerjava.api.model.Container;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.torrerio.ibase.commons.Factory;
import com.torrerio.imanager.commontypes.KeepAlivedInfo;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class KeepAlivedContainer {
	private DockerClient dockerClient;
	/**
	 * Used only by keepAlivedRunning for inspection; listing and restarting go through
	 * dockerClient.
	 */
	private DockerClient awaitDockerClient;
	private Factory<ListContainersCmd> listContainersCmdFactory;
	private String containerName;
	/**
	 * Matches a listed container when containerName equals one of its reported names exactly, so
	 * the name must be set in the same form the list command returns.
	 */
	private Predicate<Container> containerNamePredicate = new Predicate<Container>() {

		@Override
		public boolean apply(Container c) {
			return ArrayUtils.contains(c.getNames(), containerName);
		}
	};
	private Factory<CreateContainerCmd> createContainerCmdFactory;
	private Factory<StartContainerCmd> startContainerCmdFactory;
	private Factory<RemoveContainerCmd> removeContainerCmdFactory;

	public void setKeepAlivedDockerClient(DockerClient keepAlivedDockerClient) {
		this.dockerClient = keepAlivedDockerClient;
	}
	
	public void setAwaitKeepAlivedDockerClient(DockerClient awaitKeepAlivedDockerClient) {
		this.awaitDockerClient = awaitKeepAlivedDockerClient;
	}

	public void setContainerName(String value) {
		this.containerName = value;
	}

	public void create(KeepAlivedInfo keepAlivedInfo) {
		recreateContainer(this.listContainersCmdFactory, this.containerNamePredicate, this.createContainerCmdFactory,
				this.startContainerCmdFactory, keepAlivedInfo);
	}

	/**
	 * Holds this object's monitor for the whole list, remove, create and start sequence; the
	 * nested remove() call re-enters the same monitor, which Java allows.
	 */
	private synchronized void recreateContainer(Factory<ListContainersCmd> listContainersCmdFactory,
			Predicate<Container> containerNamePredicate, Factory<CreateContainerCmd> createContainerCmdFactory,
			Factory<StartContainerCmd> startContainerCmdFactory, KeepAlivedInfo keepAlivedInfo) {
		try (ListContainersCmd listCmd = listContainersCmdFactory.newObject();) {
			// First container whose names include containerName, or null when none matches, in
			// which case removal is skipped and creation proceeds.
			Container contanier = Iterables.find(listCmd.exec(), containerNamePredicate, null);
			if (contanier != null) {
				remove();
			}
			try(CreateContainerCmd createCmd = createContainerCmdFactory.newObject();){
				//添加环境变量
				String[] keepAlviedEnvs = {"VIRTUAL_IP=" + keepAlivedInfo.virtualIP,
						"INTERFACE=" + keepAlivedInfo.interfaceName};
				// Appends to any env the factory already set instead of replacing it: one preset
				// entry plus the two built here gives three, and a null preset env gives just the
				// two.
				createCmd.withEnv(ArrayUtils.addAll(createCmd.getEnv(), keepAlviedEnvs));
				createCmd.exec();
				try(StartContainerCmd startCmd = startContainerCmdFactory.newObject();) {
					startCmd.exec();
				}
			}
		}
	}

	public void setListContainersCmdFactory(Factory<ListContainersCmd> listContainersCmdFactory) {
		this.listContainersCmdFactory = listContainersCmdFactory;
	}

	public void setCreateContainerCmdFactory(Factory<CreateContainerCmd> createContainerCmdFactory) {
		this.createContainerCmdFactory = createContainerCmdFactory;
	}

	public void setStartContainerCmdFactory(Factory<StartContainerCmd> startContainerCmdFactory) {
		this.startContainerCmdFactory = startContainerCmdFactory;
	}

	public void setRemoveContainerCmdFactory(Factory<RemoveContainerCmd> value) {
		this.removeContainerCmdFactory = value;
	}

	public void remove() {
		removeContainer(this.removeContainerCmdFactory);		
	}

	private synchronized void removeContainer(Factory<RemoveContainerCmd> removeContainerCmdFactory) {
		try(RemoveContainerCmd removeCmd = removeContainerCmdFactory.newObject();) {
			removeCmd.exec();
		}		
	}
	
	public void start() {
		startContainerIfStopped(this.listContainersCmdFactory, this.containerNamePredicate,
				this.startContainerCmdFactory);
	}
	
	public List<Container> listContainers(boolean showAll) {
		return dockerClient.listContainersCmd().withShowAll(showAll).exec();
	}
	
	public void restartContainer(String containerId) {
		dockerClient.restartContainerCmd(containerId).exec();
	}
	
	private synchronized void startContainerIfStopped(Factory<ListContainersCmd> listContainersCmdFactory,
			Predicate<Container> containerNamePredicate, Factory<StartContainerCmd> startContainerCmdFactory) {
		try (ListContainersCmd listCmd = listContainersCmdFactory.newObject();) {
			Container contanier = Iterables.find(listCmd.exec(), containerNamePredicate, null);
			if (contanier != null) {
				// A running container's status begins with "Up" (e.g. "Up 5 minutes"); any other
				// status triggers a start, while a container that is not found is left alone.
				if (!StringUtils.startsWithIgnoreCase(contanier.getStatus(), "Up")) {
					try(StartContainerCmd startCmd = startContainerCmdFactory.newObject();) {
						startCmd.exec();
					}
				}
			}
		}
	}
	
	public boolean keepAlivedRunning() {
		InspectContainerResponse inspectResponse = 
				awaitDockerClient
				.inspectContainerCmd(containerName)
				.exec();
		return inspectResponse.getState().getRunning();
	}
}
