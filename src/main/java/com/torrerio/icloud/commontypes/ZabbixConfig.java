/*
 * Holds a server URI, user name and password with value semantics: equals and hashCode both cover
 * all three fields, and clone gives an independent copy.
 */
package com.torrerio.icloud.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixConfig implements Cloneable {

    private String serverUri;

    private String userName;

    private String password;

    public String getServerUri() {
        return serverUri;
    }

    public void setServerUri(String serverUri) {
        this.serverUri = serverUri;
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

    /**
     * Object.clone copies the three String references, and String is immutable, so changing the
     * copy's fields never touches the original. The catch cannot run, because the class implements
     * Cloneable.
     */
    @Override
    public ZabbixConfig clone() {
        try {
            return (ZabbixConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Requires the exact same class, so an instance of a subclass never equals a ZabbixConfig.
     * EqualsBuilder compares each field with null-safe equals, the password included.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        ZabbixConfig that = (ZabbixConfig) o;

        return new EqualsBuilder()
                .append(serverUri, that.serverUri)
                .append(userName, that.userName)
                .append(password, that.password)
                .isEquals();
    }

    /**
     * Built from the same three fields as equals, so equal configurations give equal hash codes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(serverUri)
                .append(userName)
                .append(password)
                .hashCode();
    }
}
