/*
 * Lifecycle states of a node, with NOT_FOUND and UNKNOWN as fallbacks.
 */
package com.torrerio.icloud.commontypes;

public enum NodeStatus {
    CREATING, RUNNING, STARTING, STOPPING, STOPPED, PAUSED, REBOOTING, RESIZING, RESIZED, MOVING, DELETING,
    NOT_FOUND, UNKNOWN
}
