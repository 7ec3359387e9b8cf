/*
 * Reads the template file at the configured path as UTF-8 and passes its text to the monitoring
 * component for import into Zabbix.
 */
package com.torrerio.imanager.init;

import com.google.common.base.Charsets;
import com.torrerio.imanager.components.MonitoringComponent;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZabbixTemplateInitor {
	private static Logger logger = LoggerFactory.getLogger(ZabbixTemplateInitor.class);
	private String templateFilePath;
	private MonitoringComponent component;

	public void setComponent(MonitoringComponent component) {
		this.component = component;
	}

	public void setTemplateFilePath(String templateFilePath) {
		this.templateFilePath = templateFilePath;
	}

	public void init() {
		try {
			String content = FileUtils.readFileToString(new File(templateFilePath), Charsets.UTF_8);
			component.importTemplate(content);
		} catch (Exception e) {
			String message = "import template error:" + e.getMessage();
			logger.warn(message);
			throw new IllegalStateException(message, e);
		}
	}
}
