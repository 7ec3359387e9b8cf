/*
 * Fixed set of four metric kinds: CPU, RAM, network output and network input.
 */
package com.torrerio.imanager.commontypes;

public enum MetricType {
    CPU, RAM, NETWORK_OUTPUT, NETWORK_INPUT
}
