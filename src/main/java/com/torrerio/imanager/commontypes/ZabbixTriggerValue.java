/*
 * Models trigger values, OK for 0 and Proplem for 1, as shared instances in a public static map,
 * with a lookup by value.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Maps;

import java.util.Map;

public class ZabbixTriggerValue {
    /**
     * 所有告警值
     */
    public static final Map<Integer, ZabbixTriggerValue> ALL_OF_VALUE = Maps.newHashMap();
    /**
     * OK
     */
    public static final ZabbixTriggerValue OK = newZabbixTriggerValue(0);

    /**
     * Proplem
     */
    public static final ZabbixTriggerValue Proplem = newZabbixTriggerValue(1);

    private int value;

    /**
     * Registers the instance in ALL_OF_VALUE, replacing any earlier entry with the same value.
     */
    public static ZabbixTriggerValue newZabbixTriggerValue(int value){
        ZabbixTriggerValue type = new ZabbixTriggerValue( value);
        ALL_OF_VALUE.put(value, type);
        return type;
    }

    /**
     * An unknown value such as 7 yields a fresh instance on each call that is not added to the
     * map.
     */
    public static ZabbixTriggerValue valueof(int value){
        return ALL_OF_VALUE.containsKey(value) ? ALL_OF_VALUE.get(value) : new ZabbixTriggerValue(value);
    }

    public ZabbixTriggerValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
