/*
 * Resource kinds whose usage is reported: CPU, Memory and Instance.
 */
package com.torrerio.icloud.commontypes;

public enum ResourceUsageType {
    CPU, Memory, Instance
}
