/*
 * Enum of cluster sources that holds one constant, BUILDED.
 */
package com.torrerio.icloud.commontypes;

public enum ClusterSource {
    BUILDED
}
