/*
 * Flat record extending CloneableObject that ties a server id to a location id, a product id and a
 * weight held as a string. equals and hashCode compare all four fields, with locationid compared
 * as a long.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.CloneableObject;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * nginxserver表的查询结果信息
 *
 */
public class NginxServerInfo extends CloneableObject {
    private static final long serialVersionUID = -1225923687820110897L;
    public int id;
    public long locationid;
    public int productId;
    public String weight;

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        // weight is hashed and compared as a String, so "10" and "010" count as different.
        builder.append(this.id).append(this.locationid).append(this.productId).append(this.weight);

        return builder.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test returns false for null and lets subclass instances compare equal.
        if ( !(obj instanceof NginxServerInfo)) {
            return false;
        }

        NginxServerInfo that = (NginxServerInfo) obj;

        EqualsBuilder builder = new EqualsBuilder();

        builder.append(this.id, that.id).append(this.locationid, that.locationid)
                .append(this.productId, that.productId).append(this.weight, that.weight);
        return builder.isEquals();
    }
}
