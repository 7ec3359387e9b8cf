/*
 * Models trigger state codes as shared instances kept in a static map, with a lookup by code.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 监控告警状态
 */
public class ZabbixTriggerState {
    /**
     * 所有状态
     */
    private static final Map<Integer, ZabbixTriggerState> statesByCode = Maps.newHashMap();
    /**
     * 正常
     */
    public static final ZabbixTriggerState UPTODATE = newZabbixItemState(0);
    /**
     * 未知
     */
    public static final ZabbixTriggerState UNKNOWN = newZabbixItemState(1);

    /**
     * 状态值
     */
    private int value;

    /**
     * Registers and returns a new instance, replacing any entry with that code; this works for the
     * constants only because statesByCode is declared, and so initialized, before them.
     */
    public static ZabbixTriggerState newZabbixItemState(int code){
        ZabbixTriggerState state = new ZabbixTriggerState( code);
        statesByCode.put(code, state);
        return state;
    }

    /**
     * Registered codes return the shared instance, e.g. 0 gives UPTODATE; other codes, e.g. 5, get
     * a new instance on each call that is never stored.
     */
    public static ZabbixTriggerState valueof(int code){
        return statesByCode.containsKey(code) ? statesByCode.get(code) : new ZabbixTriggerState(code);
    }

    public int getValue() {
        return value;
    }

    private ZabbixTriggerState(int value) {
        this.value = value;
    }
}
