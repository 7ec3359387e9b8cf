/*
 * Declares one call that takes a JSON request string together with its ZabbixRequest and returns a
 * String, or throws IOException.
 */
package com.torrerio.imanager.zabbix;

import com.torrerio.imanager.commontypes.ZabbixRequest;

import java.io.IOException;

public interface ZabbixRequestExecutor {

    String execute(String jsonRequest, ZabbixRequest<?> zabbixRequest) throws IOException;
}
