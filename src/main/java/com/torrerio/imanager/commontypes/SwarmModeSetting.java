/*
 * Holds one host IP and port, with the port starting at 2375 unless it is set.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SwarmModeSetting {

    private String ip;

    /**
     * Because of this initializer, a setting built with only setIp still carries port 2375; ip has
     * no default and stays null.
     */
    private int port=2375;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        SwarmModeSetting that = (SwarmModeSetting) o;

        // Both ip and port must match, so two fresh settings with a null ip and port 2375 are
        // equal.
        return new EqualsBuilder()
                .append(ip, that.ip)
                .append(port, that.port)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(ip)
                .append(port)
                .hashCode();
    }
}
