/*
 * Maps codes 0 and 1 to the shared ENABLE and DISABLE instances, which ZabbixItem and
 * ZabbixTrigger use for their status fields. valueof returns a registered instance, or an unstored
 * new one for other codes. getZabbixStatus turns a boolean into one of the two constants.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Maps;

import java.util.Map;

public class ZabbixStatus {
	private static final Map<Integer, ZabbixStatus> byValue = Maps.newHashMap();
	public static final ZabbixStatus ENABLE = newZabbixItemStatus(0);
	public static final ZabbixStatus DISABLE = newZabbixItemStatus(1);

	private int value;

	/**
	 * This factory is public, so calling it with an existing code replaces the instance that
	 * valueof returns for that code.
	 */
	public static ZabbixStatus newZabbixItemStatus(int code) {
		ZabbixStatus status = new ZabbixStatus(code);
		byValue.put(code, status);
		return status;
	}

	public static ZabbixStatus valueof(int code) {
		return byValue.containsKey(code) ? byValue.get(code) : new ZabbixStatus(code);
	}

	public static ZabbixStatus getZabbixStatus(boolean enable) {
		return enable ? ZabbixStatus.ENABLE : ZabbixStatus.DISABLE;
	}

	/**
	 * status 0 - ENABLED; 1 - DISABLE;
	 */
	public int getValue() {
		return value;
	}

	private ZabbixStatus(int value) {
		this.value = value;
	}
}
