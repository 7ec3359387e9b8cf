/*
 * Hands out SSH clients that share one password-authenticated session per client, opened by
 * session() on the first execute or upload and reused until dispose drops it. The port and both
 * timeouts are read from the manager whenever a connection or command starts, so setter changes
 * reach later connections and commands. execute runs its commands one after another, each on its
 * own exec channel, and joins their standard output. upload sends a stream over an SFTP channel on
 * the same session. Every channel is closed after its one use, while the session stays open.
 */
package com.torrerio.icloud.impl;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.torrerio.icloud.api.SSHClient;
import com.torrerio.icloud.api.SSHClientManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * SSH clients over JSch, logging in with a password. A client connects on its first command or upload and keeps its
 * session until it is disposed. A command that exits with a status other than 0 fails with its error output.
 */
public class SSHClientManagerImpl implements SSHClientManager {

	/**
	 * Read only when a new session is created, so a change does not reach a session that is
	 * already connected.
	 */
	private int port = 22;
	/**
	 * Milliseconds, used both for connecting the session and for connecting each channel.
	 */
	private int connectTimeout = 10000;
	/**
	 * Milliseconds allowed for a single command; each command in execute gets its own deadline.
	 */
	private int commandTimeout = 300000;

	public void setPort(int port) {
		this.port = port;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setCommandTimeout(int commandTimeout) {
		this.commandTimeout = commandTimeout;
	}

	@Override
	public SSHClient get(String ip, String user, String password) {
		// Each call makes a new client with its own session, which the caller must dispose.
		return new JSchSSHClient(ip, user, password);
	}

	private class JSchSSHClient implements SSHClient {

		private final String host;
		private final String user;
		private final String password;
		/**
		 * Null until the first call and again after dispose; it is read and replaced only under
		 * this client's lock.
		 */
		private Session session;

		JSchSSHClient(String host, String user, String password) {
			this.host = host;
			this.user = user;
			this.password = password;
		}

		/**
		 * Synchronized so that concurrent calls on one client cannot open two sessions; a session
		 * that has dropped is replaced on the next call.
		 */
		private synchronized Session session() throws IOException {
			if (session != null && session.isConnected()) {
				return session;
			}
			if (StringUtils.isBlank(host)) {
				throw new IOException("no address to connect to");
			}
			try {
				Session s = new JSch().getSession(user, host, port);
				s.setPassword(password);
				s.setConfig("StrictHostKeyChecking", "no");
				s.setConfig("PreferredAuthentications", "password,keyboard-interactive");
				s.connect(connectTimeout);
				// Stored only after connect succeeds, so a failed attempt leaves nothing behind
				// and the next call tries again.
				session = s;
				return s;
			} catch (JSchException e) {
				throw new IOException("SSH connection to " + user + "@" + host + ":" + port + " failed: "
						+ e.getMessage(), e);
			}
		}

		@Override
		public String execute(String... cmds) throws IOException {
			StringBuilder output = new StringBuilder();
			// A failing command throws at once, so later commands never run and the output already
			// gathered is lost; no commands gives "".
			for (String cmd : cmds) {
				// Outputs are joined with no separator: "echo a" then "echo b" give "a\nb\n".
				output.append(run(cmd));
			}
			return output.toString();
		}

		private String run(String cmd) throws IOException {
			ChannelExec channel = null;
			try {
				channel = (ChannelExec) session().openChannel("exec");
				channel.setCommand(cmd);
				ByteArrayOutputStream err = new ByteArrayOutputStream();
				channel.setErrStream(err);
				// Taken before connect, as JSch expects, so output written right after the command
				// starts is not missed.
				InputStream in = channel.getInputStream();
				channel.connect(connectTimeout);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				long end = System.currentTimeMillis() + commandTimeout;
				while (true) {
					// Reads only what is already buffered, so the loop never blocks and can still
					// check the deadline.
					while (in.available() > 0) {
						int n = in.read(buffer);
						if (n < 0) {
							break;
						}
						out.write(buffer, 0, n);
					}
					// Ends only once the channel is closed and its buffer is empty, so output that
					// arrives just before the close is still read.
					if (channel.isClosed() && in.available() <= 0) {
						break;
					}
					if (System.currentTimeMillis() > end) {
						throw new IOException("command timed out on " + host + ": " + cmd);
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						// Restores the interrupt flag before turning the interrupt into an
						// IOException.
						Thread.currentThread().interrupt();
						throw new IOException("interrupted: " + cmd, e);
					}
				}
				// Read after the channel has closed; only 0 counts as success.
				int status = channel.getExitStatus();
				if (status != 0) {
					throw new IOException("command failed on " + host + " (exit " + status + "): " + cmd + ": "
							+ StringUtils.trim(new String(err.toByteArray(), StandardCharsets.UTF_8)));
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} catch (JSchException e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				if (channel != null) {
					// Closes the channel on every path, while the session stays open for the next
					// call.
					channel.disconnect();
				}
			}
		}

		@Override
		public void upload(InputStream inputStream, String remotePath) throws IOException {
			ChannelSftp channel = null;
			try {
				channel = (ChannelSftp) session().openChannel("sftp");
				channel.connect(connectTimeout);
				channel.put(inputStream, remotePath, ChannelSftp.OVERWRITE);
			} catch (JSchException | SftpException e) {
				throw new IOException("upload to " + host + ":" + remotePath + " failed: " + e.getMessage(), e);
			} finally {
				if (channel != null) {
					channel.disconnect();
				}
			}
		}

		@Override
		public synchronized void dispose() {
			// Clearing the field makes the next session() call connect again.
			if (session != null) {
				session.disconnect();
				session = null;
			}
		}
	}
}
