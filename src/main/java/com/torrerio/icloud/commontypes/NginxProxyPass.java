/*
 * A proxy target given as protocol and host strings.
 */
package com.torrerio.icloud.commontypes;

public class NginxProxyPass {
    public String protocol;
    public String host;
}
