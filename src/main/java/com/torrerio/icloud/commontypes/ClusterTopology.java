/*
 * A recursive tree node: an address, its active flag and its child nodes in sons.
 */
package com.torrerio.icloud.commontypes;

public class ClusterTopology {
    public String address;
    public boolean active;
    public ClusterTopology[] sons;
}
