/*
 * Maps integer codes to objects, keeping one shared instance each for codes 0, 1 and 2.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Maps;

import java.util.Map;

public class ZabbixAgentAvailable {
    /**
     * This map must be declared before the three constants: static initializers run top to bottom,
     * and register writes into it.
     */
    private static final Map<Integer,ZabbixAgentAvailable> instances = Maps.newHashMap();

    public static final ZabbixAgentAvailable unknown=register(0);
    public static final ZabbixAgentAvailable available=register(1);
    public static final ZabbixAgentAvailable unavailable=register(2);

    private static ZabbixAgentAvailable register(int i) {
        ZabbixAgentAvailable agentAvailable = new ZabbixAgentAvailable(i);
        instances.put(i,agentAvailable);
        return agentAvailable;
    }

    public static ZabbixAgentAvailable valueof(int code){
        // A registered code returns its shared instance. Any other code, such as 5, returns a new
        // object on every call. Because no equals is defined, two such objects are never equal.
        return instances.containsKey(code)?instances.get(code):new ZabbixAgentAvailable(code);
    }

    private int code;

    public ZabbixAgentAvailable(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
