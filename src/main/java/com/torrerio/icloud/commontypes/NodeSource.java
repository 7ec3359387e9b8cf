/*
 * Tells whether a node record came from creation or from import.
 */
package com.torrerio.icloud.commontypes;

public enum NodeSource {
    CREATED, IMPORTED
}
