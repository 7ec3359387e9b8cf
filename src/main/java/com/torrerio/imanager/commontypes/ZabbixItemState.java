/*
 * Maps item state codes 0 and 1 to NORMAL and NOTSUPPORTED. Its registering factory is public, so
 * callers can add codes to byValue, and a later call for an existing code replaces what valueof
 * returns for that code.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Maps;

import java.util.Map;

public class ZabbixItemState {
	private static final Map<Integer, ZabbixItemState> byValue = Maps.newHashMap();
	public static final ZabbixItemState NORMAL = newZabbixItemState(0);
	public static final ZabbixItemState NOTSUPPORTED = newZabbixItemState(1);

	private int value;

	/**
	 * HashMap.put overwrites, so newZabbixItemState(0) makes valueof(0) return the new object
	 * instead of NORMAL.
	 */
	public static ZabbixItemState newZabbixItemState(int code) {
		ZabbixItemState state = new ZabbixItemState(code);
		byValue.put(code, state);
		return state;
	}

	public static ZabbixItemState valueof(int code) {
		return byValue.containsKey(code) ? byValue.get(code) : new ZabbixItemState(code);
	}

	public int getValue() {
		return value;
	}

	/**
	 * 0 - NORMAL 1 - NOT SUPPORTED
	 */
	private ZabbixItemState(int value) {
		this.value = value;
	}
}
