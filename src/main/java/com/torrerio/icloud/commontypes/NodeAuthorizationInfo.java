/*
 * Mutable bean that pairs a node id with a login user name and password.
 */
package com.torrerio.icloud.commontypes;

public class NodeAuthorizationInfo {
    private String nodeId;
    private String userName;
    private String password;

    /**
     * The empty constructor leaves all three fields null until their setters are called.
     */
    public NodeAuthorizationInfo() {
    }

    /**
     * Stores the three values exactly as given; nothing checks them for null or blank.
     */
    public NodeAuthorizationInfo(String nodeId, String userName, String password) {
        this.nodeId = nodeId;
        this.userName = userName;
        this.password = password;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
