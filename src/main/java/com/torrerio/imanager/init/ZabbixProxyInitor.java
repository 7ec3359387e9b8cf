/*
 * Creates the Zabbix proxy named "iManager Proxy" through the monitoring component, but only on
 * the Docker platform and only when looking the proxy up returns no id. Both setters must be
 * called before init.
 */
package com.torrerio.imanager.init;

import com.torrerio.icloud.commontypes.PlatformType;
import com.torrerio.icloud.commontypes.VirtualizationSetting;
import com.torrerio.imanager.components.MonitoringComponent;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZabbixProxyInitor {
	private static Logger logger = LoggerFactory.getLogger(ZabbixTemplateInitor.class);
	private static final String proxyName = "iManager Proxy";
	private MonitoringComponent component;
	private VirtualizationSetting virtualizationSetting;

	public void setComponent(MonitoringComponent component) {
		this.component = component;
	}

	public void setVirtualizationSetting(VirtualizationSetting virtualizationSetting) {
		this.virtualizationSetting = virtualizationSetting;
	}

	public void init() {
		// virtualizationSetting must be set; any platform other than Docker returns without
		// contacting Zabbix.
		if (!PlatformType.DOCKER.equals(virtualizationSetting.type)) {
			return;
		}
		try {
			String proxyId = this.component.getZabbixProxyId(proxyName);
			// isEmpty treats both null and "" as missing, so a repeated init does not create a
			// second proxy once one exists.
			if (StringUtils.isEmpty(proxyId)) {
				this.component.createZabbixProxy(proxyName);
			}
		} catch (IOException e) {
			logger.warn(e.getMessage(),e);
			// An IO failure is wrapped in IllegalStateException, so it propagates to the caller of
			// init.
			throw new IllegalStateException(e);
		}

	}
}
