/*
 * Two states that tell whether an IP address is assigned or not.
 */
package com.torrerio.icloud.commontypes;

public enum IPStatus {
    ASSIGNED, NON_ASSIGNED
}
