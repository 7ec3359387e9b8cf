/*
 * Serializable record of a node's IP and address, login credentials, resource type, product path,
 * description and operating system, with serialVersionUID 1L.
 */
package com.torrerio.icloud.commontypes;

import java.io.Serializable;

public class AddNodeInfoEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public String ip;
    public String address;
    public String userName;
    public String password;
    public String resourceType;
    public String productPath;
    public String description;
    public OperatingSystem operatingSystem;
}
