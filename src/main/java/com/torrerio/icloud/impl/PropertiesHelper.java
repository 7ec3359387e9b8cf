/*
 * Reads icloud.properties afresh on every getter call and turns its keys into the Docker and
 * Zabbix settings objects. The file path is kept in a static field that an instance setter fills,
 * so one configured bean fixes the path for every static caller. Without that path the
 * IMANAGER_CONFIG directory is used, and with neither set every read fails. Missing or blank
 * values fall back to the defaults passed to get, and an unreadable file or a bad integer surfaces
 * as IllegalStateException.
 */
package com.torrerio.icloud.impl;

import com.torrerio.icloud.commontypes.DockerConfig;
import com.torrerio.icloud.commontypes.NginxConfig;
import com.torrerio.icloud.commontypes.PlatformType;
import com.torrerio.icloud.commontypes.VirtualizationSetting;
import com.torrerio.icloud.commontypes.ZabbixConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings read from icloud.properties. The file is the one given to {@link #setConfigFile(String)} (the Spring
 * placeholder ${config_file}), else $IMANAGER_CONFIG/icloud.properties. Keys:
 * <pre>
 * virtualization.platformType   DOCKER (default) or VSPHERE
 * docker.protocol               http (default) or https
 * docker.serverIP
 * docker.serverPort             default 2375
 * docker.version                Docker remote API version, e.g. 1.24
 * docker.maxTotalConnections
 * docker.maxPerRouteConnections
 * zabbix.serverUri              e.g. http://zabbix-host:80/zabbix/api_jsonrpc.php
 * zabbix.userName
 * zabbix.password
 * </pre>
 */
public class PropertiesHelper {

	private static final String CONFIG_FILE_NAME = "icloud.properties";
	private static final String CONFIG_DIR_ENV = "IMANAGER_CONFIG";

	private static final String PLATFORM_TYPE = "virtualization.platformType";
	private static final String DOCKER_PROTOCOL = "docker.protocol";
	private static final String DOCKER_SERVER_IP = "docker.serverIP";
	private static final String DOCKER_SERVER_PORT = "docker.serverPort";
	private static final String DOCKER_VERSION = "docker.version";
	private static final String DOCKER_MAX_TOTAL_CONNECTIONS = "docker.maxTotalConnections";
	private static final String DOCKER_MAX_PER_ROUTE_CONNECTIONS = "docker.maxPerRouteConnections";
	private static final String ZABBIX_SERVER_URI = "zabbix.serverUri";
	private static final String ZABBIX_USER_NAME = "zabbix.userName";
	private static final String ZABBIX_PASSWORD = "zabbix.password";

	/**
	 * The field is static and volatile so that a path the bean sets on one thread is seen by the
	 * static getters on any other thread.
	 */
	private static volatile File configFile;

	public void setConfigFile(String path) {
		// A blank path clears the setting, which makes locate fall back to the environment
		// variable.
		PropertiesHelper.configFile = StringUtils.isBlank(path) ? null : new File(path.trim());
	}

	public static NginxConfig getNginxConfig() {
		// This does not read the file; every call returns a new default NginxConfig.
		return new NginxConfig();
	}

	public static VirtualizationSetting getVirtualizationSetting() {
		Properties properties = load();
		VirtualizationSetting setting = new VirtualizationSetting();
		String type = StringUtils.trimToNull(properties.getProperty(PLATFORM_TYPE));
		// The name is matched without regard to case, so docker works; an unknown name makes
		// valueOf throw IllegalArgumentException.
		setting.type = type == null ? PlatformType.DOCKER : PlatformType.valueOf(type.toUpperCase());
		// Only DOCKER gets a config here; for VSPHERE, setting.config stays as
		// VirtualizationSetting leaves it.
		if (setting.type == PlatformType.DOCKER) {
			DockerConfig config = new DockerConfig();
			config.setProtocol(get(properties, DOCKER_PROTOCOL, "http"));
			config.setServerIP(get(properties, DOCKER_SERVER_IP, null));
			// The port stays a string here, and 2375 is used when the key is missing or blank.
			config.setServerPort(get(properties, DOCKER_SERVER_PORT, "2375"));
			config.setVersion(get(properties, DOCKER_VERSION, null));
			config.setMaxTotalConnections(getInteger(properties, DOCKER_MAX_TOTAL_CONNECTIONS));
			config.setMaxPerRouteConnections(getInteger(properties, DOCKER_MAX_PER_ROUTE_CONNECTIONS));
			setting.config = config;
		}
		return setting;
	}

	public static ZabbixConfig getZabbixConfig() {
		Properties properties = load();
		ZabbixConfig config = new ZabbixConfig();
		config.setServerUri(get(properties, ZABBIX_SERVER_URI, null));
		config.setUserName(get(properties, ZABBIX_USER_NAME, null));
		// The password is read raw, with no trimming and no default, so surrounding spaces stay
		// part of it and a missing key gives null.
		config.setPassword(properties.getProperty(ZABBIX_PASSWORD));
		return config;
	}

	private static String get(Properties properties, String key, String defaultValue) {
		// trimToNull turns a missing, empty or blank value into null, and defaultIfBlank then
		// supplies the default; present values come back trimmed.
		return StringUtils.defaultIfBlank(StringUtils.trimToNull(properties.getProperty(key)), defaultValue);
	}

	private static Integer getInteger(Properties properties, String key) {
		String value = StringUtils.trimToNull(properties.getProperty(key));
		if (value == null) {
			// A missing or blank key gives null rather than a default number.
			return null;
		}
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			// A value such as 10x fails loudly, naming the key and the file, instead of being
			// ignored.
			throw new IllegalStateException("invalid integer for " + key + " in " + CONFIG_FILE_NAME + ": " + value, e);
		}
	}

	private static File locate() {
		// The field is read once into a local so that a concurrent setConfigFile cannot change it
		// between the check and the return.
		File file = configFile;
		if (file != null) {
			return file;
		}
		String dir = System.getenv(CONFIG_DIR_ENV);
		if (StringUtils.isNotBlank(dir)) {
			return new File(dir, CONFIG_FILE_NAME);
		}
		throw new IllegalStateException(CONFIG_FILE_NAME + " location is unknown: neither PropertiesHelper.configFile nor "
				+ CONFIG_DIR_ENV + " is set");
	}

	private static Properties load() {
		File file = locate();
		Properties properties = new Properties();
		// try-with-resources closes the stream even when load fails; a missing file raises
		// FileNotFoundException, which is an IOException and is reported the same way.
		try (InputStream input = new FileInputStream(file)) {
			properties.load(input);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + file.getPath(), e);
		}
		return properties;
	}
}
