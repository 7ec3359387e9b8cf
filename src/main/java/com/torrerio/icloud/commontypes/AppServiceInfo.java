/*
 * Describes one application service by name, protocol, port and context path.
 */
package com.torrerio.icloud.commontypes;

public class AppServiceInfo {
    public String name;
    public String protocol;
    public String port;
    public String contextPath;
}
