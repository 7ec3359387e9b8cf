/*
 * Maps item value type codes 0 to 4 to five shared instances kept in byValue. valueof returns the
 * shared instance for a known code and a new, unstored object otherwise. The factory
 * newZabbixItemValueType is public, so callers can register extra codes or overwrite an existing
 * one. For example, newZabbixItemValueType(3) makes valueof(3) stop returning NUMERICUNSIGNED, the
 * default value type in ZabbixItem.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * value_type 0 - numeric float; 1 - character; 2 - log; 3 - numeric unsigned;
 * 4 - text;
 * 
 *
 */
public class ZabbixItemValueType {

	/**
	 * Comes before the constants so it is already built when their initializers call put.
	 */
	private static final Map<Integer, ZabbixItemValueType> byValue = Maps.newHashMap();
	public static final ZabbixItemValueType NUMERICFLOAT = newZabbixItemValueType(0);
	public static final ZabbixItemValueType CHARACTER = newZabbixItemValueType(1);
	public static final ZabbixItemValueType LOG = newZabbixItemValueType(2);
	public static final ZabbixItemValueType NUMERICUNSIGNED = newZabbixItemValueType(3);
	public static final ZabbixItemValueType TEXT = newZabbixItemValueType(4);

	private int value;

	public static ZabbixItemValueType newZabbixItemValueType(int code) {
		ZabbixItemValueType type = new ZabbixItemValueType(code);
		byValue.put(code, type);
		return type;
	}

	public static ZabbixItemValueType valueof(int code) {
		return byValue.containsKey(code) ? byValue.get(code) : new ZabbixItemValueType(code);
	}

	/**
	 * 0 - numeric float; 1 - character; 2 - log; 3 - numeric unsigned; 4 - text;
	 * 
	 * @return
	 */
	public int getValue() {
		return value;
	}

	private ZabbixItemValueType(int value) {
		this.value = value;
	}

}
