/*
 * Lists the network interfaces seen inside a Docker container by running a shell command there,
 * parsing its output and caching the result. getNetworkInterfaceOptions execs the command in the
 * named container, collects stdout and stderr as one UTF-8 string, keeps the text before the
 * success marker and passes it to InterfaceParser, which groups address lines under interface
 * headers and keeps interfaces whose first address is usable. setDockerClient must be called
 * first, since the client starts null.
 */
package com.torrerio.imanager.configuration.impl;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.ExecCreateCmd;
import com.github.dockerjava.api.command.ExecCreateCmdResponse;
import com.github.dockerjava.api.command.ExecStartCmd;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.command.ExecStartResultCallback;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrerio.imanager.configuration.api.KeepAlivedEnv;
import com.torrerio.imanager.configuration.commontypes.KeepAlivedInterfaceOption;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class KeepAlivedEnvImpl implements KeepAlivedEnv {

	/**
	 * Echoed only if ip addr show succeeds, because of the &&; a command set through setCmd must
	 * print it as well.
	 */
	private String successMarker = "CMD_SUCCESS";

	private DockerClient dockerClient;

	private String containerName = "imanager-nginx";

	private String[] command;

	private InterfaceParser parser = new InterfaceParser();

	/**
	 * Returned unchanged while force is false; volatile so a list stored by one thread is visible
	 * to others.
	 */
	private volatile List<KeepAlivedInterfaceOption> cachedInterfaces = null;

	public KeepAlivedEnvImpl() {
		this.command = new String[] { "bash", "-c", "ip addr show && echo " + successMarker };
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public void setCmd(String[] cmd) {
		// Copied, so later edits to the caller's array do not change the command.
		this.command = ArrayUtils.clone(cmd);
	}

	public void setNamePattern(Pattern pattern) {
		// Replacement patterns must keep the named groups name and inet, which parseInterfaces
		// reads.
		parser.namePattern = pattern;
	}

	public void setINetPattern(Pattern pattern) {
		parser.inetPattern = pattern;
	}

	@Override
	public List<KeepAlivedInterfaceOption> getNetworkInterfaceOptions(boolean force)
			throws InterruptedException {
		if (!force && cachedInterfaces != null) {
			return cachedInterfaces;
		}

		String value = null;
		try (ExecCreateCmd cmd = dockerClient.execCreateCmd(containerName)) {
			cmd.withCmd(command).withUser("root").withAttachStderr(true).withAttachStdout(true);
			ExecCreateCmdResponse exec = cmd.exec();
			try (ExecStartCmd cmdId = dockerClient.execStartCmd(exec.getId())) {
				// 执行命令
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Both streams share one buffer, so error text sits before the marker too;
				// awaitCompletion blocks until the exec ends.
				cmdId.exec(new ExecStartResultCallback(out, out)).awaitCompletion();
				value = new String(out.toByteArray(), Charsets.UTF_8);
			}
		}

		int index = StringUtils.indexOf(value, successMarker);
		// Without the marker this throws IllegalStateException whose message is the whole output.
		Preconditions.checkState(index > -1, value);
		String metaString = StringUtils.substring(value, 0, index);
		try {
			// A forced call overwrites the cache as well.
			cachedInterfaces = parser.parseInterfaces(metaString);
			return cachedInterfaces;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setDockerClient(DockerClient dockerClient) {
		this.dockerClient = dockerClient;
	}

	static class InterfaceParser {

		/**
		 * For '2: eth0: <BROADCAST,UP>' the lazy group stops at the first colon after the name and
		 * yields 'eth0'.
		 */
		private Pattern namePattern = Pattern.compile("^\\d+\\:\\s(?<name>.*?)\\:");

		private Pattern inetPattern = Pattern.compile("inet\\s(?<inet>.*?)\\s");

		// 过滤掉没有地址或首个地址为回环地址的网卡
		private Predicate<KeepAlivedInterfaceOption> validFilter = new Predicate<KeepAlivedInterfaceOption>() {

			public boolean hasRoutableAddress(KeepAlivedInterfaceOption input) {
				String element = Iterables.getFirst(input.inets, null);
				if (element == null) {
					return false;
				}
				// Prefix test on the first address only; a loopback address later in the list does
				// not drop the interface.
				if (StringUtils.startsWith(element, "127.0.0.1")) {
					return false;
				}
				return true;
			}

			@Override
			public boolean apply(KeepAlivedInterfaceOption input) {
				return hasRoutableAddress(input);
			}

		};

		List<KeepAlivedInterfaceOption> parseInterfaces(String metaString) throws IOException {

			List<KeepAlivedInterfaceOption> interfaces = Lists.newLinkedList();
			try (Reader reader = new CharSequenceReader(metaString)) {
				try (BufferedReader lineReader = new BufferedReader(reader)) {
					try {
						String line;
						// This placeholder is never added, so address lines before the first
						// header are lost.
						KeepAlivedInterfaceOption current = new KeepAlivedInterfaceOption();
						while ((line = lineReader.readLine()) != null) {
							Matcher nameMatcher = namePattern.matcher(line);
							if (nameMatcher.find()) {
								current = new KeepAlivedInterfaceOption();
								current.name = nameMatcher.group("name");
								interfaces.add(current);
								continue;
							}
							Matcher inetMatcher = inetPattern.matcher(line);
							if (inetMatcher.find()) {
								current.inets.add(inetMatcher.group("inet"));
							}
						}
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}

				}

			}

			// Copies Guava's lazy filtered view, so the cached list does not depend on the linked
			// list.
			return Lists.newArrayList(Iterables.filter(interfaces, validFilter));
		}

	}

	public static void main(String[] args) throws Exception {
		DockerClientConfig dockerConfig = DefaultDockerClientConfig.createDefaultConfigBuilder()
				.withDockerHost("tcp://203.0.113.11:2375").withApiVersion("1.23").withDockerTlsVerify(false).build();
		DockerClient dockerClient = DockerClientBuilder.getInstance(dockerConfig).build();
		KeepAlivedEnvImpl keepAlivedEnvImpl = new KeepAlivedEnvImpl();
		keepAlivedEnvImpl.setDockerClient(dockerClient);
		keepAlivedEnvImpl.setContainerName("imanager-nginx");
		System.out.println(keepAlivedEnvImpl.getNetworkInterfaceOptions(false));
	}

}
