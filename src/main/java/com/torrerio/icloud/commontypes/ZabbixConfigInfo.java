/*
 * Pairs a local flag with a ZabbixServerConnectionInfo, both plain properties; ZabbixEnviroment
 * carries one of these as its zabbixInfo.
 */
package com.torrerio.icloud.commontypes;

public class ZabbixConfigInfo {
    private boolean local;
    private ZabbixServerConnectionInfo connectionInfo;

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public ZabbixServerConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public void setConnectionInfo(ZabbixServerConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }
}
