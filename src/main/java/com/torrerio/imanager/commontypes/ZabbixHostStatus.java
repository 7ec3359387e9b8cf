/*
 * Maps host status codes 0 and 1 to the shared MONITORED and UNMONITORED instances. valueof
 * returns the registered instance, or for any other code a new object that is not stored; equals
 * is not overridden, so equality is object identity.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Zabbix主机状态
 * 
 *
 */
public class ZabbixHostStatus {

	/**
	 * Declared before the constants so that it already exists when register runs during static
	 * initialization.
	 */
	private static final Map<Integer, ZabbixHostStatus> byValue = Maps.newHashMap();
	public static final ZabbixHostStatus MONITORED = register(0);
	public static final ZabbixHostStatus UNMONITORED = register(1);

	private int value;

	private static ZabbixHostStatus register(int code) {
		ZabbixHostStatus status = new ZabbixHostStatus(code);
		byValue.put(code, status);
		return status;
	}

	public static ZabbixHostStatus valueof(int code) {
		return byValue.containsKey(code) ? byValue.get(code) : new ZabbixHostStatus(code);
	}

	private ZabbixHostStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
