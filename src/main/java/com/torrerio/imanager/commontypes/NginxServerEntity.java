package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.CloneableObject;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.ProductStatus;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * nginx服务信息实体
 *
 */
public class NginxServerEntity extends CloneableObject {

    /**
     * Changing this stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = -5541622533481521621L;
    // nginxServer id
    public int id;
    // 所属的nginxlocationid
    public long locationid;
    // 所属产品的id
    public int productId;
    // 所属节点的id
    public int nodeId;
    // 权重
    public String weight;
    // 节点名
    public String nodeName;
    // 节点地址
    public String nodeAddress;
    // 节点状态
    public NodeStatus nodeStatus;
    // 节点中产品状态
    public ProductStatus productStatus;
    // 用户名
    public String user;
    /**
     * @return the nodeStatus
     */
    public NodeStatus getNodeStatus() {
        return nodeStatus;
    }

    /**
     * @param nodeStatus the nodeStatus to set
     */
    public void setNodeStatus(NodeStatus nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    /**
     * @return the productStatus
     */
    public ProductStatus getProductStatus() {
        return productStatus;
    }

    /**
     * @param productStatus the productStatus to set
     */
    public void setProductStatus(ProductStatus productStatus) {
        this.productStatus = productStatus;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(String user) {
        this.user = user;
    }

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
     * @return the locationid
     */
    public long getLocationid() {
        return locationid;
    }

    /**
     * @param locationid the locationid to set
     */
    public void setLocationid(int locationid) {
        // The parameter is an int while the field and getter are long, so only int-range ids can
        // be set here.
        this.locationid = locationid;
    }

    /**
     * @return the productId
     */
    public int getProductId() {
        return productId;
    }

    /**
     * @param productId the productId to set
     */
    public void setProductId(int productId) {
        this.productId = productId;
    }

    /**
     * @return the nodeId
     */
    public int getNodeId() {
        return nodeId;
    }

    /**
     * @param nodeId the nodeId to set
     */
    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * @return the weight
     */
    public String getWeight() {
        return weight;
    }

    /**
     * @param weight the weight to set
     */
    public void setWeight(String weight) {
        this.weight = weight;
    }

    /**
     * @return the nodeName
     */
    public String getNodeName() {
        return nodeName;
    }

    /**
     * @param nodeName the nodeName to set
     */
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * @return the nodeAddress
     */
    public String getNodeAddress() {
        return nodeAddress;
    }

    /**
     * @param nodeAddress the nodeAddress to set
     */
    public void setNodeAddress(String nodeAddress) {
        this.nodeAddress = nodeAddress;
    }

    /**
     * Covers all ten fields, including the mutable statuses. Changing one after the entity is
     * placed in a hash set leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(this.id).append(this.locationid).append(this.productId).append(this.nodeId)
                .append(this.weight).append(this.nodeName).append(this.nodeAddress).append(this.nodeStatus)
                .append(this.productStatus).append(this.user);
        return builder.hashCode();
    }

    /**
     * instanceof check, so a subclass can compare equal; the statuses take part as well.
     */
    @Override
    public boolean equals(Object obj) {

        if ( !(obj instanceof NginxServerEntity)) {
            return false;
        }

        NginxServerEntity that = (NginxServerEntity) obj;

        EqualsBuilder builder = new EqualsBuilder();
        builder.append(this.id, that.id).append(this.locationid, that.locationid)
                .append(this.productId, that.productId).append(this.nodeId, that.nodeId)
                .append(this.weight, that.weight).append(this.nodeName, that.nodeName)
                .append(this.nodeAddress, that.nodeAddress).append(this.nodeStatus, that.nodeStatus)
                .append(this.productStatus, that.productStatus).append(this.user, that.user);
        return builder.isEquals();
    }

}
