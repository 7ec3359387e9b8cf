/*
 * Maps interface codes 1 to 4 to shared instances registered in byValue. valueof returns the
 * stored instance for a known code and a new, unstored object for any other code. The class does
 * not override equals, so only identical objects are equal, and the public constructor makes new
 * ZabbixHostInterfaceType(1) distinct from AGENT.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Maps;

import java.util.Map;

public class ZabbixHostInterfaceType {

	/**
	 * Declared before the constants, because static initializers run in textual order and register
	 * writes into this map.
	 */
	private static final Map<Integer, ZabbixHostInterfaceType> byValue = Maps.newHashMap();
	public static final ZabbixHostInterfaceType AGENT = register(1);
	public static final ZabbixHostInterfaceType SNMP = register(2);
	public static final ZabbixHostInterfaceType IPMI = register(3);
	public static final ZabbixHostInterfaceType JMX = register(4);

	private int value;

	private static ZabbixHostInterfaceType register(int code) {
		ZabbixHostInterfaceType type = new ZabbixHostInterfaceType(code);
		byValue.put(code, type);
		return type;
	}

	public static ZabbixHostInterfaceType valueof(int code) {
		return byValue.containsKey(code) ? byValue.get(code) : new ZabbixHostInterfaceType(code);
	}

	public ZabbixHostInterfaceType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
