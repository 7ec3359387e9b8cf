/*
 * Pairs a platform type with a configuration held as an untyped Object, which a reader must cast.
 */
package com.torrerio.icloud.commontypes;

public class VirtualizationSetting {
    public PlatformType type;
    public Object config;
}
