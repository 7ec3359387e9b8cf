/*
 * Declares getters for server IP and path, and a config update that reports success as a boolean.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.ZabbixConfig;

public interface Zabbix {

	String getServerIP();

	String getServerPath();

	boolean updateZabbixConfig(ZabbixConfig config);
}
