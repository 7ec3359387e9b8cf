/*
 * Declares uploading, existence checks and downloading against a remote store, plus starting and
 * stopping by uuid and a dispose call; only upload, get, stop and start declare IOException.
 */
package com.torrerio.icloud.api;

import java.io.IOException;
import java.io.InputStream;

public interface VmManagementClient {

	void upload(String storePath, String remoteDir, String fileName, InputStream inputStream) throws IOException;

	boolean isDirExists(String storePath, String remoteDir);

	InputStream get(String storePath, String fileName) throws IOException;

	void stop(String uuid) throws IOException;

	void start(String uuid) throws IOException;

	void dispose();
}
