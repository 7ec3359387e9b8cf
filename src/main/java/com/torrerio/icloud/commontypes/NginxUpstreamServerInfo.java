/*
 * One upstream member: a host, plus a weight kept as a string.
 */
package com.torrerio.icloud.commontypes;

public class NginxUpstreamServerInfo {
    public String host;
    public String weight;
}
