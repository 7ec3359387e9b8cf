/*
 * Carries one child node id and a flag about removing the float IP.
 */
package com.torrerio.icloud.commontypes;

public class AddClusterMemberEntity {
    public String childNodeId;
    public boolean removeFloatIP;
}
