/*
 * A virtual server definition: id, port, server names, upstream groups and location rules.
 */
package com.torrerio.icloud.commontypes;

public class NginxVirtualServerConfig {
    public String id;
    public String port;
    public String[] serverNames;
    public NginxUpstreamServer[] upstreamServers;
    public NginxServerLocationConfig[] locationConfigs;
}
