/*
 * Carries the same local flag and connection info as ZabbixConfigInfo, plus an updatePassword
 * flag. The class ties the flag to nothing itself, so any rule about the password lies with the
 * code that reads it.
 */
package com.torrerio.icloud.commontypes;

public class ZabbixConfigUpdateInfo {
    private boolean local;
    private boolean updatePassword;
    private ZabbixServerConnectionInfo connectionInfo;

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isUpdatePassword() {
        return updatePassword;
    }

    public void setUpdatePassword(boolean updatePassword) {
        this.updatePassword = updatePassword;
    }

    public ZabbixServerConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public void setConnectionInfo(ZabbixServerConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }
}
