/*
 * Pairs a GPU uuid with the name of the host that holds it.
 */
package com.torrerio.icloud.commontypes;

public class GPUInfo {
    public String uuid;
    public String hostName;
}
