/*
 * A host group's id and name, with an array of its hosts.
 */
package com.torrerio.icloud.commontypes;

public class ZabbixHostGroupInfo {
    public String groupid;
    public String name;
    public ZabbixHostInfo[] hosts;
}
