/*
 * Translates Docker container states into NodeStatus values. getNodeStatus parses a state word or
 * a container-list status line. valueOf prefers the inspect response's status string and falls
 * back to its boolean flags when that string is absent.
 */
package com.torrerio.icloud.impl.utils;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.torrerio.icloud.commontypes.NodeStatus;

import java.util.Locale;

public final class ContainerStateUtil {

    private ContainerStateUtil() {
    }

    /**
     * Maps a Docker container state ("running", "exited", ...) or a status line of the container
     * list ("Up 2 hours", "Up 5 minutes (Paused)", "Exited (0) 3 days ago", ...) to a node status.
     */
    public static NodeStatus getNodeStatus(String state) {
        if (state == null) {
            return NodeStatus.UNKNOWN;
        }
        // Locale.ENGLISH keeps lowercasing independent of the default locale; under Turkish rules
        // "EXITED" would lowercase with a dotless i and match nothing.
        String value = state.trim().toLowerCase(Locale.ENGLISH);
        // Blank input and any "created" state both count as stopped.
        if (value.isEmpty() || value.startsWith("created")) {
            return NodeStatus.STOPPED;
        }
        if (value.equals("running")) {
            return NodeStatus.RUNNING;
        }
        if (value.equals("paused")) {
            return NodeStatus.PAUSED;
        }
        // A list line such as "Up 5 minutes (Paused)" lowercases to contain "(paused)" and maps to
        // PAUSED; other "Up" lines are RUNNING.
        if (value.startsWith("up")) {
            return value.contains("(paused)") ? NodeStatus.PAUSED : NodeStatus.RUNNING;
        }
        if (value.startsWith("restarting")) {
            return NodeStatus.REBOOTING;
        }
        if (value.startsWith("exited")) {
            return NodeStatus.STOPPED;
        }
        // Both "removing" and text starting with "removal" map to DELETING; anything unmatched,
        // such as "dead", falls through to UNKNOWN.
        if (value.startsWith("removing") || value.startsWith("removal")) {
            return NodeStatus.DELETING;
        }
        return NodeStatus.UNKNOWN;
    }

    public static NodeStatus valueOf(InspectContainerResponse.ContainerState state) {
        if (state == null) {
            return NodeStatus.UNKNOWN;
        }
        if (state.getStatus() != null) {
            return getNodeStatus(state.getStatus());
        }
        // Paused and restarting are checked before running, because Docker also reports a paused
        // container as running. A dead flag gives UNKNOWN, and all flags false give STOPPED.
        if (Boolean.TRUE.equals(state.getPaused())) {
            return NodeStatus.PAUSED;
        }
        if (Boolean.TRUE.equals(state.getRestarting())) {
            return NodeStatus.REBOOTING;
        }
        if (Boolean.TRUE.equals(state.getRunning())) {
            return NodeStatus.RUNNING;
        }
        if (Boolean.TRUE.equals(state.getDead())) {
            return NodeStatus.UNKNOWN;
        }
        return NodeStatus.STOPPED;
    }
}
