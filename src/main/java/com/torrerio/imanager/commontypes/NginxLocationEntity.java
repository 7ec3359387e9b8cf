/*
 * Entity extending CloneableObject for one nginx location, exposing public fields for id, host,
 * context path, strategy, protocol, name, the owning nginx node, its NginxServerEntity list and a
 * threshold. equals and hashCode cover all nine fields, comparing serverEntities element by
 * element, in order, through NginxServerEntity's equals.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.CloneableObject;
import com.torrerio.icloud.commontypes.NginxStrategy;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.ThresholdEntity;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * nginxlocation表的结果集
 *
 */
public class NginxLocationEntity extends CloneableObject {

    private static final long serialVersionUID = 5715404917142658928L;
    public long id;
    public String host;
    public String contextPath;
    public NginxStrategy strategy;
    public String protocol;
    public String name;
    // 该location所属nginx节点信息实体。
    public NodeInfo nginxServerInfo;
    
    // location关联的nginxserver
    public List<NginxServerEntity> serverEntities;
    /**
     * Starts as a fresh ThresholdEntity, so it is non-null unless reassigned.
     */
    public ThresholdEntity thresholdEntity = new ThresholdEntity();

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(id).append(host).append(contextPath).append(strategy).append(protocol)
                .append(serverEntities).append(name).append(thresholdEntity).append(nginxServerInfo);
        return builder.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test makes null give false and lets subclass instances compare equal.
        if ( !(obj instanceof NginxLocationEntity)) {
            return false;
        }
        NginxLocationEntity that = (NginxLocationEntity) obj;
        EqualsBuilder builder = new EqualsBuilder();
        // ThresholdEntity and NodeInfo equality come from their own equals methods.
        builder.append(this.id, that.id).append(this.host, that.host).append(this.contextPath, that.contextPath)
                .append(this.strategy, that.strategy).append(this.protocol, that.protocol)
                .append(this.serverEntities, that.serverEntities).append(this.name, that.name)
                .append(this.thresholdEntity, that.thresholdEntity)
                .append(this.nginxServerInfo, that.nginxServerInfo);
        return builder.isEquals();
    }
}
