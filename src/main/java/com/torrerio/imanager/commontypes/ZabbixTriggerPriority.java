/*
 * Maps trigger priority codes 0 to 5 to six shared instances stored in ALL_OF_VALUE. valueof
 * returns the registered instance for a known code and otherwise a new object that it does not
 * store. Here both the map and the constructor are public, so outside code can change the map
 * directly. It can also build instances that, with equals not overridden, never equal the
 * constants; for example, new ZabbixTriggerPriority(4) is not High.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Zabbix触发器优先级
 * 
 *
 */
public class ZabbixTriggerPriority {
	/**
	 * Declared before the constants so it is non-null when newZabbixTriggerPriority first puts
	 * into it.
	 */
	public static final Map<Integer, ZabbixTriggerPriority> ALL_OF_VALUE = Maps.newHashMap();

	public static final ZabbixTriggerPriority NotClassified = newZabbixTriggerPriority(0);
	public static final ZabbixTriggerPriority Information = newZabbixTriggerPriority(1);
	public static final ZabbixTriggerPriority Warning = newZabbixTriggerPriority(2);
	public static final ZabbixTriggerPriority Average = newZabbixTriggerPriority(3);
	public static final ZabbixTriggerPriority High = newZabbixTriggerPriority(4);
	public static final ZabbixTriggerPriority Disater = newZabbixTriggerPriority(5);

	/**
	 * value 值语义: 0 - (default) not classified; 1 - information; 2 - warning; 3 -
	 * average; 4 - high; 5 - disaster.
	 */
	private int value;

	public static ZabbixTriggerPriority newZabbixTriggerPriority(int value) {
		ZabbixTriggerPriority priority = new ZabbixTriggerPriority(value);
		ALL_OF_VALUE.put(value, priority);
		return priority;
	}

	public static ZabbixTriggerPriority valueof(int value) {
		return ALL_OF_VALUE.containsKey(value) ? ALL_OF_VALUE.get(value) : new ZabbixTriggerPriority(value);
	}

	public ZabbixTriggerPriority(int value) {

		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
