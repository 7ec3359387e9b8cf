/*
 * Network settings for one address: IP, netmask and gateway, all as strings.
 */
package com.torrerio.icloud.commontypes;

public class IPInfo {
    public String ip;
    public String netmask;
    public String gateway;
}
