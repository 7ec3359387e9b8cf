/*
 * Wraps a docker-java DockerClient built from a DockerConfig's host and API version. It copies
 * files in and out of containers as tar archives, runs commands inside a container as root and
 * waits for them, restarts containers and reads a container's IP address.
 */
package com.torrerio.imanager.impl;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.ExecCreateCmdResponse;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.command.ExecStartResultCallback;
import com.torrerio.imanager.commontypes.DockerConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;

public class VmManagementDockerClientForiManager {

	/** docker client */
	private DockerClient dockerClient;

	public VmManagementDockerClientForiManager(DockerConfig config) {

		// Only host and API version come from config; other settings come from the library's
		// default builder.
		DockerClientConfig dcfg = DefaultDockerClientConfig.createDefaultConfigBuilder()
				.withDockerHost(config.getDockerHost())
				.withApiVersion(config.getVersion())
				.build();

		dockerClient = DockerClientBuilder.getInstance(dcfg).build();
	}

	public InputStream get(String id, String path) {
		// Returns the container path as a tar stream; the caller reads and closes it.
		return dockerClient.copyArchiveFromContainerCmd(id, path).exec();
	}

	public void upload(String uuid, String remoteDir, String fileName, InputStream in) throws IOException {

		// The whole input is buffered in memory before anything is sent, so large files cost
		// memory equal to their size.
		try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				 TarArchiveOutputStream tarOut = new TarArchiveOutputStream(byteOut);) {
			TarArchiveEntry entry = new TarArchiveEntry(fileName);
			byte[] data = IOUtils.toByteArray(in);
			// The size must be set before putArchiveEntry writes the header; closeArchiveEntry
			// throws if a different number of bytes was written.
			entry.setSize(data.length);
			tarOut.putArchiveEntry(entry);

			tarOut.write(data);

			tarOut.closeArchiveEntry();
			// finish writes the tar trailer so the byte array holds a complete archive before it
			// is read.
			tarOut.finish();

			try (InputStream tarIn = new ByteArrayInputStream(byteOut.toByteArray())) {
				dockerClient.copyArchiveToContainerCmd(uuid)
					.withRemotePath(remoteDir)
					.withTarInputStream(tarIn)
					.withContainerId(uuid)
					.exec();
			}
		}
	}

	public void execCommand(String containerId, String command) {
		// Splitting on whitespace ignores quoting; for example, "sh -c 'a b'" becomes four
		// arguments: sh, -c, 'a and b'.
		String[] commands = command.split("\\s+");
		ExecCreateCmdResponse execCreateCmdResponse = dockerClient.execCreateCmd(containerId).withCmd(commands).withContainerId(containerId)
				.withUser("root")
				.exec();
		try {
			// Output goes to System.out and System.err, and the call blocks until the command
			// ends.
			dockerClient.execStartCmd(execCreateCmdResponse.getId())
					.withDetach(false)
					.withTty(true)
					.exec(new ExecStartResultCallback(System.out, System.err))
					.awaitCompletion();
		} catch (InterruptedException e) {
			// On interrupt the flag is restored and the method returns without waiting further.
			Thread.currentThread().interrupt();
		}
	}

	public void restartContainerCmd(String containerId){
		dockerClient.restartContainerCmd(containerId).exec();
	}

	public String getContainerIp(String containerId) {
		InspectContainerResponse inspectContainerResponse = dockerClient.inspectContainerCmd(containerId).exec();
		// Reads the IP from the container's top-level network settings.
		String ip = inspectContainerResponse.getNetworkSettings().getIpAddress();
		return ip;
	}
}

/* vim: set ts=4 sw=4 noet: */
