/*
 * Task states, from WAITING through RUNNING to SUCCESS or FAILED.
 */
package com.torrerio.icloud.commontypes;

public enum TaskStatus {
    WAITING, RUNNING, SUCCESS, FAILED
}
