/*
 * Product lifecycle states, including failure states and the NOT_FOUND and UNKNOWN fallbacks.
 */
package com.torrerio.icloud.commontypes;

public enum ProductStatus {
    CREATING, CREATE_FAILED, DEPLOYING, RUNNING, STARTING, START_FAILED, STOPPING, STOPPED, REBOOTING, DELETING,
    NOT_FOUND, UNKNOWN
}
