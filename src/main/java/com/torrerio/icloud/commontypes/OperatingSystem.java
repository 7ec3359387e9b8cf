/*
 * Operating system kinds, with UNKNOWN for anything else.
 */
package com.torrerio.icloud.commontypes;

public enum OperatingSystem {
    LINUX, WINDOWS, UNKNOWN
}
