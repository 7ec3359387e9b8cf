/*
 * A request whose params are a HashMap created in the constructor. paramEntry skips null values,
 * so passing null neither stores a key nor removes one that was added earlier.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Maps;

import java.util.Map;

public class ZabbixMapRequest extends ZabbixRequest<Map<String, Object>> {

	public ZabbixMapRequest() {
		params = Maps.newHashMap();
	}

	@Override
	public ZabbixRequest<Map<String, Object>> paramEntry(String key, Object value) {
		if (value != null) {
			params.put(key, value);
		}
		return this;
	}
}
