/*
 * Mutable bean with a username and an int port; the port is 0 until it is set, and it is never
 * range-checked.
 */
package com.torrerio.icloud.commontypes;

public class LocalZabbixInfo {
    private String username;
    private int port;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
