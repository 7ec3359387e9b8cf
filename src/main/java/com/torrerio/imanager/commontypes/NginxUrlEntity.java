package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.CloneableObject;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 存放nginx暴露的服务信息。
 *
 */
public class NginxUrlEntity extends CloneableObject {
    /**
     * Changing this stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 6639360807920637072L;
    // id
    public int id;
    // 属于nginx的id
    public int nginxNodeId;
    // 域名信息
    public String serverName;
    // 端口信息
    public String port;
    // 存放location的信息。
    public List<NginxLocationEntity> locationEntities;

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the nginxNodeId
     */
    public int getNginxNodeId() {
        return nginxNodeId;
    }

    /**
     * @param nginxNodeId the nginxNodeId to set
     */
    public void setNginxNodeId(int nginxNodeId) {
        this.nginxNodeId = nginxNodeId;
    }

    /**
     * @return the serverName
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @param serverName the serverName to set
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * @return the port
     */
    public String getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * @return the locationEntities
     */
    public List<NginxLocationEntity> getLocationEntities() {
        return locationEntities;
    }

    /**
     * @param locationEntities the locationEntities to set
     */
    public void setLocationEntities(List<NginxLocationEntity> locationEntities) {
        // Stores the given list itself, so later changes to that list show through this entity.
        this.locationEntities = locationEntities;
    }

    /**
     * Hashes every nested location, and each location hashes its servers, so the cost grows with
     * the whole tree.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(this.id).append(this.nginxNodeId).append(this.serverName).append(this.port)
                .append(this.locationEntities);
        return builder.hashCode();
    }

    /**
     * instanceof check, so a subclass can compare equal; locations are compared with List.equals,
     * order included.
     */
    @Override
    public boolean equals(Object obj) {
        if ( !(obj instanceof NginxUrlEntity)) {
            return false;
        }

        NginxUrlEntity that = (NginxUrlEntity) obj;

        EqualsBuilder builder = new EqualsBuilder();

        builder.append(this.id, that.id).append(this.nginxNodeId, that.nginxNodeId)
                .append(this.serverName, that.serverName).append(this.port, that.port)
                .append(this.locationEntities, that.locationEntities);

        return builder.isEquals();
    }
}
