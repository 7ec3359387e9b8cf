/*
 * Public-field view of a group member: id, name, app type, member kind, monitoring flag, status
 * strings and product details.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.ProductInfo;

import java.util.List;

public class GroupMemberInfo {
	public long id;
	public String name;
	public String appType;
	public GroupMemberType type;
	public boolean isMonitored;
	public List<String> status;
	public List<ProductInfo> productInfos;

	public GroupMemberInfo() {
	}
}
