/*
 * Public-field view of one container: published ports, running flag, node IPs and replica counts.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

public class ContainerDetailInfo {
	public String name;
	public List<DockerResponseServiceEndpointPort> ports;
	public boolean isRunning;
	public List<String> nodeIps;
	public String replicatedType;
	public int replicatedSum;
	public int replicatedCount;

	public ContainerDetailInfo() {
	}
}
