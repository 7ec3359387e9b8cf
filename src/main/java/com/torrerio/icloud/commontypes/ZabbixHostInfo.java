/*
 * Public string fields for one host, as listed in host group and trigger records.
 */
package com.torrerio.icloud.commontypes;

public class ZabbixHostInfo {
    public String name;
    public String realName;
    public String type;
    public String available;
}
