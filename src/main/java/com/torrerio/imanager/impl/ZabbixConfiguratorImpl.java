package com.torrerio.imanager.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.api.Zabbix;
import com.torrerio.icloud.api.ZabbixConfigurator;
import com.torrerio.icloud.commontypes.LocalZabbixInfo;
import com.torrerio.icloud.commontypes.ZabbixConfig;
import com.torrerio.icloud.commontypes.ZabbixConfigInfo;
import com.torrerio.icloud.commontypes.ZabbixConfigUpdateInfo;
import com.torrerio.icloud.commontypes.ZabbixEnviroment;
import com.torrerio.icloud.commontypes.ZabbixServerConnectionInfo;
import com.torrerio.icloud.impl.PropertiesHelper;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.imanager.components.ZabbixComponent;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public class ZabbixConfiguratorImpl implements ZabbixConfigurator {
	private static MessageConveyor<ComponentsImplResource> messageConveyor = new MessageConveyor<>(
			ComponentsImplResource.class);
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);
	private static LocLogger logger = loggerFactory.getLocLogger(ZabbixConfiguratorImpl.class);
	private static final String LOCALHOST_ADDRESS = "127.0.0.1";
	private Pattern addressPattern = Pattern.compile("^\\d{1,3}+(\\.\\d{1,3}){3}+$");
	private ZabbixServerConnectionInfo localConnectionInfo;
	/**
	 * Filled by setZabbix or setZabbixForTest, and the setter that runs last decides the server
	 * path; until then initLocalConfig and update would format against an empty template.
	 */
	private String serverUriTemplate = StringUtils.EMPTY;
	private Zabbix zabbix;
	private Zabbix zabbixForTest;
	private ZabbixConfig zabbixConfig;
	private ZabbixComponent zabbixComponent;
	/**
	 * Three states: null means the local connection has not been tried yet; afterwards it holds
	 * the test client's answer, so the check runs once per instance.
	 */
	private Boolean configUpdated = null;

	public synchronized void setZabbixComponent(ZabbixComponent value) {
		this.zabbixComponent = value;
	}

	@Override
	public synchronized ZabbixEnviroment getEnviroment() {
		boolean configured = false;
		ZabbixEnviroment result = new ZabbixEnviroment();
		result.setLocalIps(getLocalIps());
		// Needs setLocalConnectionInfo and setZabbixForTest to have run.
		configured = initLocalConfig();
		if (configured) {
			LocalZabbixInfo localZabbixInfo = new LocalZabbixInfo();
			localZabbixInfo.setPort(this.localConnectionInfo.getPort());
			localZabbixInfo.setUsername(this.localConnectionInfo.getUsername());
			result.setLocalServerInfo(localZabbixInfo);
		}
		// Server details are added only when the live client reports a non-blank server IP.
		if (StringUtils.isNotBlank(this.zabbix.getServerIP())) {
			ZabbixConfig config = PropertiesHelper.getZabbixConfig();
			ZabbixConfigInfo zabbixConfigInfo = new ZabbixConfigInfo();
			ZabbixServerConnectionInfo connectionInfo = new ZabbixServerConnectionInfo();
			connectionInfo.setAddress(zabbix.getServerIP());
			connectionInfo.setPassword(null);
			// If the configured URI is malformed, port and protocol stay unset and the address
			// stays the server IP set above.
			try {
				URL zabbixServeUrl = new URL(config.getServerUri());
				connectionInfo.setPort(zabbixServeUrl.getPort());
				connectionInfo.setProtocol(zabbixServeUrl.getProtocol());
				connectionInfo.setAddress(zabbixServeUrl.getHost());
			} catch (MalformedURLException e) {
			}
			connectionInfo.setUsername(config.getUserName());
			zabbixConfigInfo.setConnectionInfo(connectionInfo);
			// Tells the caller whether the configured server runs on this host, which matches the
			// local branch in update.
			zabbixConfigInfo.setLocal(isLocalAddress(connectionInfo.getAddress()));
			result.setZabbixInfo(zabbixConfigInfo);
		}
		return result;
	}

	private boolean isLocalAddress(String address) {
		String ip = address;
		Matcher matcher = addressPattern.matcher(address);
		if (!matcher.find()) {
			try {
				InetAddress inetAddress = InetAddress.getByName(address);
				ip = inetAddress.getHostAddress();
			} catch (UnknownHostException e) {
				logger.debug(e.getMessage(), e);
				return false;
			}
		}
		boolean result = ArrayUtils.contains(getLocalIps(), ip);
		return result;
	}

	/**
	 * The first answer, true or false, is cached in configUpdated, so a later
	 * setLocalConnectionInfo is not tested again.
	 */
	private synchronized boolean initLocalConfig() {
		if (this.configUpdated != null) {
			return this.configUpdated;
		}
		ZabbixConfig config = new ZabbixConfig();
		config.setPassword(localConnectionInfo.getPassword());
		config.setServerUri(MessageFormat.format(serverUriTemplate, localConnectionInfo.getProtocol(),
				localConnectionInfo.getAddress(), localConnectionInfo.getPort()));
		config.setUserName(localConnectionInfo.getUsername());
		this.configUpdated = zabbixForTest.updateZabbixConfig(config);
		return this.configUpdated;
	}

	public synchronized void setLocalConnectionInfo(ZabbixServerConnectionInfo value) {
		this.localConnectionInfo = value.clone();
	}

	/**
	 * Walks every interface and address, keeping only text forms that match addressPattern, so
	 * IPv6 addresses drop out; the set removes addresses repeated across interfaces. If the
	 * interfaces cannot be read, an empty array comes back and no address counts as local.
	 */
	private String[] getLocalIps() {
		try {
			Set<String> ipSet = Sets.newHashSet();
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					String hostAddress = inetAddress.getHostAddress();
					Matcher matcher = addressPattern.matcher(hostAddress);
					if (matcher.find()) {
						ipSet.add(hostAddress);
					}
				}
			}
			ipSet.remove(LOCALHOST_ADDRESS);
			String[] result = ipSet.toArray(new String[ipSet.size()]);
			return result;
		} catch (SocketException e) {
			logger.debug(e.getMessage(), e);
			return ArrayUtils.EMPTY_STRING_ARRAY;
		}
	}

	public synchronized void setZabbix(Zabbix value) {
		this.zabbix = value;
		this.serverUriTemplate = "{0}://{1}:{2,number,#}" + this.zabbix.getServerPath();
	}

	public synchronized void setZabbixForTest(Zabbix value) {
		this.zabbixForTest = value;
		// Replaces any template set by setZabbix, now using the test client's server path.
		this.serverUriTemplate = "{0}://{1}:{2,number,#}" + this.zabbixForTest.getServerPath();
	}

	public synchronized void setAddressPattern(Pattern value) {
		this.addressPattern = value;
	}

	@Override
	public synchronized void update(ZabbixConfigUpdateInfo zabbixConfig) {
		ZabbixConfig zabbixServerConfig = new ZabbixConfig();
		String password = null;
		if (zabbixConfig.isLocal()) {
			password = localConnectionInfo.getPassword();
			zabbixServerConfig.setUserName(localConnectionInfo.getUsername());
			zabbixServerConfig.setServerUri(MessageFormat.format(serverUriTemplate,
					localConnectionInfo.getProtocol(), zabbixConfig.getConnectionInfo().getAddress(),
					localConnectionInfo.getPort()));
		} else {
			if (zabbixConfig.isUpdatePassword()) {
				password = zabbixConfig.getConnectionInfo().getPassword();
			} else {
				// Without a new password, the remote branch reuses the password from the last
				// successful update or setZabbixConfig, and only when the live client reports a
				// server IP; otherwise it throws IllegalArgumentException "expected password.".
				Preconditions.checkArgument(StringUtils.isNotBlank(zabbix.getServerIP()), "expected password.");
				password = this.zabbixConfig.getPassword();
			}
			zabbixServerConfig.setServerUri(MessageFormat.format(serverUriTemplate,
					zabbixConfig.getConnectionInfo().getProtocol(), zabbixConfig.getConnectionInfo().getAddress(),
					zabbixConfig.getConnectionInfo().getPort()));
			zabbixServerConfig.setUserName(zabbixConfig.getConnectionInfo().getUsername());
		}
		zabbixServerConfig.setPassword(password);
		// A false answer from the test client throws before the component or the stored config
		// changes, so a rejected update leaves this object's state as it was.
		Preconditions.checkArgument(zabbixForTest.updateZabbixConfig(zabbixServerConfig), "invalid config.");
		this.zabbixComponent.updateZabbixConfig(zabbixServerConfig);
		// This stored copy is what a later update without a new password reads its password from.
		this.zabbixConfig = zabbixServerConfig.clone();
	}

	public synchronized void setZabbixConfig(ZabbixConfig zabbixConfig) {
		this.zabbixConfig = zabbixConfig;
	}

}
