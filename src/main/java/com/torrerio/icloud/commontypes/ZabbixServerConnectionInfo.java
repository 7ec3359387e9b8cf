/*
 * Connection settings for a server (protocol, address, port, user name, password) under plain
 * accessors, with clone for making copies.
 */
package com.torrerio.icloud.commontypes;

public class ZabbixServerConnectionInfo implements Cloneable {
    private String protocol;
    private String address;
    private int port;
    private String username;
    private String password;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The shallow copy made by Object.clone is still independent, because the fields are immutable
     * Strings and an int. The catch cannot run, because the class implements Cloneable.
     */
    @Override
    public ZabbixServerConnectionInfo clone() {
        try {
            return (ZabbixServerConnectionInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
