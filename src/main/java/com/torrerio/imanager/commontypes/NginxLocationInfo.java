/*
 * Flat nginx location record extending CloneableObject: ids of the location, its url and its
 * threshold, plus host, protocol, context path, strategy, name, owner and an embedded
 * ThresholdEntity. Compared with NginxLocationEntity, it adds nginxurlid, thresholdId and owner
 * and has no node or server list. equals and hashCode cover all ten fields in the same order.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.CloneableObject;
import com.torrerio.icloud.commontypes.NginxStrategy;
import com.torrerio.icloud.commontypes.ThresholdEntity;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * nginxlocation表的结果集
 *
 */
public class NginxLocationInfo extends CloneableObject {

    private static final long serialVersionUID = -7561984194722843112L;
    public long id;
    public int nginxurlid;
    public int thresholdId;
    public String host;
    public String protocol;
    public String contextPath;
    public NginxStrategy strategy;
    public String name;
    public String owner;
    /**
     * Starts as a fresh ThresholdEntity, so it is non-null until reassigned; this class does
     * nothing to keep thresholdId in step with it.
     */
    public ThresholdEntity thresholdEntity = new ThresholdEntity();

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(this.id).append(this.nginxurlid).append(this.thresholdId).append(this.host)
                .append(this.protocol).append(this.contextPath).append(this.strategy).append(this.name)
                .append(this.owner).append(this.thresholdEntity);
        return builder.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        // The instanceof test returns false for null and accepts subclass instances.
        if ( !(obj instanceof NginxLocationInfo)) {
            return false;
        }

        NginxLocationInfo that = (NginxLocationInfo) obj;

        EqualsBuilder builder = new EqualsBuilder();
        builder.append(this.id, that.id).append(this.nginxurlid, that.nginxurlid)
                .append(this.thresholdId, that.thresholdId).append(this.host, that.host)
                .append(this.protocol, that.protocol).append(this.contextPath, that.contextPath)
                .append(this.strategy, that.strategy).append(this.name, that.name).append(this.owner, that.owner)
                .append(this.thresholdEntity, that.thresholdEntity);
        return builder.isEquals();

    }

}
