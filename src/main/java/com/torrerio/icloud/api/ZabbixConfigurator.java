/*
 * Declares reading a ZabbixEnviroment and applying a ZabbixConfigUpdateInfo; update returns
 * nothing, so callers get no result value from it.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.ZabbixConfigUpdateInfo;
import com.torrerio.icloud.commontypes.ZabbixEnviroment;

public interface ZabbixConfigurator {

	ZabbixEnviroment getEnviroment();

	void update(ZabbixConfigUpdateInfo zabbixConfig);
}
