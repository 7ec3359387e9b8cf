/*
 * Result bean holding a port string, a yml string and a portConflict flag, with value equality
 * over all three fields.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AppSetResult {

    private String port;
    private String yml;
    /**
     * Defaults to false until setPortConflict is called.
     */
    private boolean portConflict;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getYml() {
        return yml;
    }

    public void setYml(String yml) {
        this.yml = yml;
    }

    public boolean isPortConflict() {
        return portConflict;
    }

    public void setPortConflict(boolean portConflict) {
        this.portConflict = portConflict;
    }

    /**
     * Requires an exact class match; two results with the same port and yml but a different
     * portConflict are unequal.
     */
    public boolean equals(Object obj) {
        if(obj != null && this.getClass() == obj.getClass()) {
            AppSetResult newObj = (AppSetResult)obj;
            return (new EqualsBuilder()).append(this.port, newObj.port)
                                .append(this.yml, newObj.yml)
                                .append(this.portConflict, newObj.portConflict)
                                .isEquals();
        } else {
            return false;
        }
    }

    /**
     * Hashes the same three fields that equals compares, so results that are equal also share a
     * hash code.
     */
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.port)
                .append(this.yml)
                .append(this.portConflict)
                .hashCode();
    }

}
