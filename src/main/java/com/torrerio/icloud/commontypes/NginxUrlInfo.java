/*
 * Maps an id and a node id to a server name and a port.
 */
package com.torrerio.icloud.commontypes;

public class NginxUrlInfo {
    public int id;
    public int nodeid;
    public String servername;
    public String port;
}
