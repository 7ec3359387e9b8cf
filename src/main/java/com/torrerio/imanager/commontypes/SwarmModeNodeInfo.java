/*
 * A mutable bean describing one node: id, hostname, IP, port, a string-to-string label map and a
 * status string. Getters and setters store and return values exactly as given. equals and hashCode
 * cover all six fields.
 */
package com.torrerio.imanager.commontypes;

import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SwarmModeNodeInfo {
    private String id;

    private String hostname;

    private String ip;

    /**
     * This is a primitive int, so a port that was never set reads as 0 rather than null.
     */
    private int port;

    /**
     * This is stored and returned by reference, so edits made through getLabels change equality
     * and hash. Maps compare by content with Map.equals, so entry order does not matter.
     */
    private Map<String,String> labels;

    /**
     * This is a free-form string; no set of allowed values is enforced here.
     */
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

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

    public Map<String, String> getLabels() {
        return labels;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        // Null or another runtime class returns false; after the cast, all six fields must match.
        if (o == null || getClass() != o.getClass()) return false;

        SwarmModeNodeInfo that = (SwarmModeNodeInfo) o;

        return new EqualsBuilder()
                .append(id, that.id)
                .append(hostname,that.hostname)
                .append(ip,that.ip)
                .append(port,that.port)
                .append(labels,that.labels)
                .append(status,that.status)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(id)
                .append(hostname)
                .append(ip)
                .append(port)
                .append(labels)
                .append(status)
                .hashCode();
    }
}
