/*
 * A named upstream group with a tactics string and its member servers.
 */
package com.torrerio.icloud.commontypes;

public class NginxUpstreamServer {
    public String name;
    public String tactics;
    public NginxUpstreamServerInfo[] servers;
}
