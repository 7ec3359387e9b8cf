/*
 * Lists the three values the status of a WebScenarioInfo can take.
 */
package com.torrerio.imanager.commontypes;

public enum WebScenarioStatus {

    ONLINE,

    OFFLINE,

    UNKNOWN
}
