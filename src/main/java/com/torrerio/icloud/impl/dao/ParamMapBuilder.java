/*
 * Chains put calls into a HashMap of statement parameters. map hands back that same map, so keys a
 * statement writes into it, such as generated ids, can be read afterwards.
 */
package com.torrerio.icloud.impl.dao;

import java.util.HashMap;
import java.util.Map;

public class ParamMapBuilder {

    private final Map<String, Object> map = new HashMap<String, Object>();

    private ParamMapBuilder() {
    }

    public static ParamMapBuilder create() {
        return new ParamMapBuilder();
    }

    public ParamMapBuilder put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public Map<String, Object> map() {
        return map;
    }
}
