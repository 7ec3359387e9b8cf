/*
 * Sends one value for a given host and key to a Zabbix server with the trapper sender protocol.
 * The server address and port must be set first.
 */
package com.torrerio.imanager.monitor;

import io.github.hengyunabc.zabbix.sender.DataObject;
import io.github.hengyunabc.zabbix.sender.ZabbixSender;

import java.io.IOException;

public class DataSender {

    private String zabbixHost;

    private int port = 10051;

    public void setZabbixHost(String zabbixHost) {
        this.zabbixHost = zabbixHost;
    }

    public void setPort(int port) {
        // A zero or negative port is ignored, so the default 10051 stays.
        if (port > 0) {
            this.port = port;
        }
    }

    public boolean send(String hostName, String key, String value) {
        boolean result = false;
        try {
            ZabbixSender sender = new ZabbixSender(zabbixHost, port);
            DataObject dataObject = new DataObject();
            dataObject.setHost(hostName);
            dataObject.setKey(key);
            dataObject.setValue(value);
            // The clock is in whole seconds, so 12345 ms becomes 12.
            dataObject.setClock(System.currentTimeMillis() / 1000);

            result = sender.send(dataObject)
                           .success();
        } catch (IOException e) {

        }

        // If the send throws IOException, the method returns false.
        return result;
    }

}
