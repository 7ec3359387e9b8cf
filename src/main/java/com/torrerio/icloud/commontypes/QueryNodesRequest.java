/*
 * A paged node query whose criteria are id and uuid arrays, ip, type, owner, user name, parent id,
 * and lists of node and product statuses.
 */
package com.torrerio.icloud.commontypes;

import java.util.List;

public class QueryNodesRequest extends QueryRequest {
    public String[] ids;
    public String[] uuids;
    public String ip;
    public String type;
    public String owner;
    public String userName;
    public String parentId;
    public List<NodeStatus> statuses;
    public List<ProductStatus> productStatuses;
}
