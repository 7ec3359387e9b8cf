/*
 * Two platform kinds: DOCKER and VSPHERE.
 */
package com.torrerio.icloud.commontypes;

public enum PlatformType {
    DOCKER, VSPHERE
}
