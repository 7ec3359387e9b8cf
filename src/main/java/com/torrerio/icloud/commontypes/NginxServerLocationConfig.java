/*
 * Couples one location matcher with the proxy target it maps to.
 */
package com.torrerio.icloud.commontypes;

public class NginxServerLocationConfig {
    public NginxLocationMatcher matcher;
    public NginxProxyPass proxy;
}
