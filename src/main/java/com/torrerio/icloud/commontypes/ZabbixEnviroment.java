/*
 * Groups an array of local IP strings, a LocalZabbixInfo and a ZabbixConfigInfo under plain
 * accessors.
 */
package com.torrerio.icloud.commontypes;

public class ZabbixEnviroment {
    /**
     * The getter and setter pass the array along without copying it, so a change through either
     * reference is seen by both.
     */
    private String[] localIps;
    private LocalZabbixInfo localServerInfo;
    private ZabbixConfigInfo zabbixInfo;

    public String[] getLocalIps() {
        return localIps;
    }

    public void setLocalIps(String[] localIps) {
        this.localIps = localIps;
    }

    public LocalZabbixInfo getLocalServerInfo() {
        return localServerInfo;
    }

    public void setLocalServerInfo(LocalZabbixInfo localServerInfo) {
        this.localServerInfo = localServerInfo;
    }

    public ZabbixConfigInfo getZabbixInfo() {
        return zabbixInfo;
    }

    public void setZabbixInfo(ZabbixConfigInfo zabbixInfo) {
        this.zabbixInfo = zabbixInfo;
    }
}
