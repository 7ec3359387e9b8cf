/*
 * Declares login with no arguments or with a given ZabbixConfig; each returns a String and may
 * throw IOException.
 */
package com.torrerio.imanager.zabbix;

import com.torrerio.imanager.commontypes.ZabbixConfig;

import java.io.IOException;

public interface ZabbixAuthenticator {
    public String login() throws IOException;

    public String login(ZabbixConfig zabbixConfig) throws IOException;
}
