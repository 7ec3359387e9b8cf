/*
 * Maps item type codes 0 to 17 to eighteen shared instances, registered in byValue in ascending
 * order as the static fields initialize. valueof returns the shared instance for a registered code
 * and builds a new, unstored object for any other code, such as 18 or -1. Since equals is not
 * overridden, two valueof(18) results are distinct objects that do not compare equal.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 
 * type 0 - Zabbix agent; 1 - SNMPv1 agent; 2 - Zabbix trapper; 3 - simple
 * check; 4 - SNMPv2 agent; 5 - Zabbix internal; 6 - SNMPv3 agent; 7 - Zabbix
 * agent (active); 8 - Zabbix aggregate; 9 - web item; 10 - external check; 11 -
 * database monitor; 12 - IPMI agent; 13 - SSH agent; 14 - TELNET agent; 15 -
 * calculated; 16 - JMX agent; 17 - SNMP trap;
 * 
 *
 */
public class ZabbixItemType {
	/**
	 * Declared first because static initializers run top to bottom; if it came after the
	 * constants, it would still be null when register first called put.
	 */
	private static final Map<Integer, ZabbixItemType> byValue = Maps.newHashMap();
	public static final ZabbixItemType ZABBIXAGENT = register(0);
	public static final ZabbixItemType SNMPV1AGENT = register(1);
	public static final ZabbixItemType ZABBIXTRAPPER = register(2);
	public static final ZabbixItemType SIMPLECHECK = register(3);
	public static final ZabbixItemType SNMPV2AGENT = register(4);
	public static final ZabbixItemType ZABBIXINTERNAL = register(5);
	public static final ZabbixItemType SNMPV3AGENT = register(6);
	public static final ZabbixItemType ZABBIXAGETNACTIVE = register(7);
	public static final ZabbixItemType ZABBIXAGGREGATE = register(8);
	public static final ZabbixItemType WEBITEM = register(9);
	public static final ZabbixItemType EXTERNALCHECK = register(10);
	public static final ZabbixItemType DATABASEMONITOR = register(11);
	public static final ZabbixItemType IPMIAGENT = register(12);
	public static final ZabbixItemType SSHAGENT = register(13);
	public static final ZabbixItemType TELNETAGENT = register(14);
	public static final ZabbixItemType CALCULATED = register(15);
	public static final ZabbixItemType JMXAGENT = register(16);
	public static final ZabbixItemType SNMPTRAP = register(17);

	private int value;

	/**
	 * register is private and runs only from the constant initializers, so the set of known codes
	 * is fixed once the class has loaded.
	 */
	private static ZabbixItemType register(int code) {
		ZabbixItemType type = new ZabbixItemType(code);
		byValue.put(code, type);
		return type;
	}

	public static ZabbixItemType valueof(int code) {
		return byValue.containsKey(code) ? byValue.get(code) : new ZabbixItemType(code);
	}

	public int getValue() {
		return value;
	}

	/**
	 * The constructor is private, so register and valueof are the only ways to create instances.
	 */
	private ZabbixItemType(int value) {
		this.value = value;
	}

}
