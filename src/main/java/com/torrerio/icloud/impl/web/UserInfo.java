/*
 * Pairs a user name with whether that user is an administrator; the flag cannot change after
 * construction.
 */
package com.torrerio.icloud.impl.web;

public class UserInfo {

    public String name;
    private boolean isAdmin;

    public UserInfo(String name, boolean isAdmin) {
        this.name = name;
        this.isAdmin = isAdmin;
    }

    public boolean isAdmin() {
        return isAdmin;
    }
}
