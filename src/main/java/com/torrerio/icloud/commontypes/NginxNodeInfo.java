/*
 * Links a node id and two path strings to a NodeInfo.
 */
package com.torrerio.icloud.commontypes;

public class NginxNodeInfo {
    public int nodeid;
    public String path;
    public String confpath;
    public NodeInfo nodeInfo;
}
