/*
 * A serializable, cloneable record of one node: its identity, resources, addresses, credentials,
 * description, source, status, timing, attached products and threshold. clone returns a copy that
 * shares no ProductInfo or ThresholdEntity with the source; strings, enums and primitives come
 * over through the shallow step.
 */
package com.torrerio.icloud.commontypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NodeInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 4236458171205733296L;
    public int id;
    public int parentId;
    public String uuid;
    public String nodeName;
    public String hostName;
    public String resourceType;
    public String nodeSpec;
    public int nodeCount;
    public int cpu;
    public int memory;
    public int disk;
    public String ip;
    public String floatIp;
    public String gpuUUID;
    public String userName;
    public String password;
    public String description;
    public String physicalMachineName;
    public String productPath;
    public OperatingSystem operatingSystem;
    public NodeSource nodeSource;
    public NodeStatus nodeStatus;
    public int hireDays;
    public long availabelTime;
    public long createTime;
    public long updateTime;
    public List<ProductInfo> productInfos;
    public ThresholdEntity thresholdEntity;

    @Override
    public NodeInfo clone() {
        NodeInfo result;
        try {
            // Object.clone first copies every field shallowly, so productInfos and thresholdEntity
            // still point at the source's objects until they are replaced below.
            result = (NodeInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // This is unreachable because NodeInfo implements Cloneable; wrapping it keeps clone
            // free of checked exceptions.
            throw new IllegalStateException(e);
        }
        if (productInfos != null) {
            // A new list sized to match, so adding or removing products on the copy leaves the
            // source list alone; each entry is cloned, and null entries stay null.
            result.productInfos = new ArrayList<ProductInfo>(productInfos.size());
            for (ProductInfo productInfo : productInfos) {
                result.productInfos.add(productInfo == null ? null : productInfo.clone());
            }
        }
        if (thresholdEntity != null) {
            // Replaces the shared reference with the entity's own copy, which is complete because
            // ThresholdEntity holds only primitives and enums.
            result.thresholdEntity = thresholdEntity.clone();
        }
        return result;
    }
}
