/*
 * Manages a node by running shell commands over one SSH connection. Directory and file tests echo
 * a marker, reads use cat, and uploads go through the SSH client. Stop and start run the product's
 * shutdown and startup scripts under baseDir/bin. Paths not starting with a slash are taken
 * relative to baseDir, and every path put into a command is single-quoted.
 */
package com.torrerio.icloud.impl;

import com.torrerio.icloud.api.SSHClient;
import com.torrerio.icloud.api.VmManagementClient;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * VmManagementClient of a node reached over SSH. The client is already bound to one host, so {@code storePath}
 * (the node uuid for Docker) is not used; relative paths are resolved against the base directory, which is the
 * product (iServer) directory whose bin/startup.sh and bin/shutdown.sh start and stop the product.
 */
public class VmManagementSSHClient implements VmManagementClient {

	private static final String EXISTS = "exists";
	private static final int STOP_WAIT_SECONDS = 60;

	private final SSHClient sshClient;
	private String baseDir = "/";

	public VmManagementSSHClient(SSHClient sshClient) {
		this.sshClient = sshClient;
	}

	public VmManagementSSHClient baseDir(String value) {
		this.baseDir = StringUtils.defaultIfBlank(value, "/");
		return this;
	}

	@Override
	public void upload(String storePath, String remoteDir, String fileName, InputStream inputStream)
			throws IOException {
		sshClient.upload(inputStream, join(resolve(remoteDir), fileName));
	}

	@Override
	public boolean isDirExists(String storePath, String remoteDir) {
		try {
			return test("-d", resolve(remoteDir));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public InputStream get(String storePath, String fileName) throws IOException {
		String path = resolve(fileName);
		// A missing file fails before cat runs; null command output becomes an empty stream.
		if (!test("-f", path)) {
			throw new FileNotFoundException(path);
		}
		String content = sshClient.execute("cat " + quote(path));
		return new ByteArrayInputStream(StringUtils.defaultString(content).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void stop(String uuid) throws IOException {
		String bin = join(baseDir, "bin");
		// The bracket keeps pgrep from matching the shell running this loop, whose own command
		// line contains the pattern text literally. The loop waits up to 60 one-second steps for
		// the process to exit, and returns without error if the process is still running.
		String process = "[c]atalina.base=" + StringUtils.removeEnd(baseDir, "/");
		sshClient.execute("cd " + quote(bin) + " || exit 1; ./shutdown.sh; for i in $(seq 1 " + STOP_WAIT_SECONDS
				+ "); do pgrep -f " + quote(process) + " > /dev/null || break; sleep 1; done");
	}

	@Override
	public void start(String uuid) throws IOException {
		String bin = join(baseDir, "bin");
		// nohup with all streams redirected lets the started server outlive the SSH command and
		// keeps execute from waiting on its output.
		sshClient.execute("cd " + quote(bin) + " && nohup ./startup.sh > /dev/null 2>&1 < /dev/null");
	}

	@Override
	public void dispose() {
		sshClient.dispose();
	}

	private boolean test(String option, String path) throws IOException {
		String output = sshClient.execute("if test " + option + " " + quote(path) + "; then echo " + EXISTS + "; fi");
		return StringUtils.contains(output, EXISTS);
	}

	private String resolve(String path) {
		if (StringUtils.isBlank(path)) {
			return baseDir;
		}
		return path.startsWith("/") ? path : join(baseDir, path);
	}

	private static String join(String dir, String name) {
		return StringUtils.removeEnd(dir, "/") + "/" + StringUtils.removeStart(name, "/");
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into quote, backslash, quote,
	 * quote, so the shell reads the whole value as one literal word.
	 */
	private static String quote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
