/*
 * The usage of one resource type as a total value and a last value.
 */
package com.torrerio.icloud.commontypes;

public class ResourceUsage {
    public ResourceUsageType type;
    public float total;
    public float last;
}
