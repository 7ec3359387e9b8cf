/*
 * A trigger description with an array of the hosts it names.
 */
package com.torrerio.icloud.commontypes;

public class ZabbixTriggerInfo {
    public String description;
    public ZabbixHostInfo[] hosts;
}
