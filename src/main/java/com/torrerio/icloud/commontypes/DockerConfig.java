/*
 * Mutable settings bean for reaching a server: protocol, IP, port and version as strings, plus two
 * connection-pool limits.
 */
package com.torrerio.icloud.commontypes;

public class DockerConfig {
    private String protocol;
    private String serverIP;
    /**
     * The port is kept as text, so nothing here checks that it is numeric or in range.
     */
    private String serverPort;
    private String version;
    /**
     * These are boxed Integers, so a limit that was never set stays null rather than 0; callers
     * must check for null before unboxing.
     */
    private Integer maxTotalConnections;
    private Integer maxPerRouteConnections;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns null when the limit was never set, and auto-unboxing that into an int throws
     * NullPointerException.
     */
    public Integer getMaxTotalConnections() {
        return maxTotalConnections;
    }

    public void setMaxTotalConnections(Integer maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
    }

    public Integer getMaxPerRouteConnections() {
        return maxPerRouteConnections;
    }

    public void setMaxPerRouteConnections(Integer maxPerRouteConnections) {
        this.maxPerRouteConnections = maxPerRouteConnections;
    }
}
