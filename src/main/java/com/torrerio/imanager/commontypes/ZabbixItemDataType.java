/*
 * Maps data type codes 0 to 3 to four shared instances registered in byValue while the class
 * initializes. valueof returns the shared instance for a known code and a new, unstored object for
 * any other code. Because equals is not overridden, such an object matches no constant.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Maps;

import java.util.Map;

public class ZabbixItemDataType {
	/**
	 * Must come before the constants, since register writes into it while their initializers run
	 * in order.
	 */
	private static final Map<Integer, ZabbixItemDataType> byValue = Maps.newHashMap();
	public static final ZabbixItemDataType DECIMAL = register(0);
	public static final ZabbixItemDataType OCTAL = register(1);
	public static final ZabbixItemDataType HEXADECIMAL = register(2);
	public static final ZabbixItemDataType BOOLEAN = register(3);

	private int value;

	private static ZabbixItemDataType register(int code) {
		ZabbixItemDataType type = new ZabbixItemDataType(code);
		byValue.put(code, type);
		return type;
	}

	public static ZabbixItemDataType valueof(int code) {
		return byValue.containsKey(code) ? byValue.get(code) : new ZabbixItemDataType(code);
	}

	/**
	 * 0 - DECIMAL 1 - OCTAL 2 - HEXADECIMAL 3 - BOOLEAN
	 * 
	 * @return
	 */
	public int getValue() {
		return value;
	}

	/**
	 * The constructor is private, so code outside the class gets instances only through the
	 * constants and valueof.
	 */
	private ZabbixItemDataType(int value) {
		this.value = value;
	}

}
