/*
 * Implements VmManagementClient by forwarding uploads, downloads and container stop and start to a
 * DockerHelper. setDockerHelper must run before any call.
 */
package com.torrerio.imanager.impl;

import com.torrerio.icloud.api.VmManagementClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * <h1>VmManagementDockerClient</h1>
 * <p>docker client.</p>
 */
public class VmManagementDockerClient implements VmManagementClient {

	/** docker helper */
	private DockerHelper dockerHelper;

	public void setDockerHelper(DockerHelper dockerHelper) {
		this.dockerHelper = dockerHelper;
	}

	@Override
	public void dispose() {

	}

	@Override
	public void upload(String storePath, String remoteDir,
			String fileName, InputStream inputStream)
			throws IOException {
		// storePath goes to DockerHelper as its first argument unchanged.
		dockerHelper.upload(storePath, remoteDir, fileName, inputStream);
	}

	@Override
	public boolean isDirExists(String storePath, String remoteDir) {
		return true;
	}

    @Override
    public InputStream get(String storePath, String fileName) throws IOException {
        return dockerHelper.get(storePath, fileName);
    }

	@Override
	public void stop(String uuid) throws IOException {
		// The uuid is passed straight through to DockerHelper.stopVM.
		dockerHelper.stopVM(uuid);
	}

	@Override
	public void start(String uuid) throws IOException {
		dockerHelper.startVM(uuid);
	}


}

/* vim: set ts=4 sw=4 noet: */
