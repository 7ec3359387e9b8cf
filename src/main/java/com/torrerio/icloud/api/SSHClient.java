/*
 * Executes commands and returns a string, uploads a stream to a remote path, and releases its
 * resources through dispose.
 */
package com.torrerio.icloud.api;

import java.io.IOException;
import java.io.InputStream;

public interface SSHClient {

	String execute(String... cmds) throws IOException;

	void upload(InputStream inputStream, String remotePath) throws IOException;

	void dispose();
}
