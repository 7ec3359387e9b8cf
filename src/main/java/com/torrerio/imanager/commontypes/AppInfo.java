/*
 * Basic description of an application instance, with value equality over id, type, name, address
 * and project name.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 应用实例
 */
public class AppInfo {
	public int id;
	public String type;
	/** 应用名称，等价于showName*/
	public String name;
	public String address;
	/**集群应用中创建项目，返回该项目 */
	public String projectName;
	public AppInfo(){
		
	}

	public boolean equals(Object obj) {
		// Requires an exact class match rather than instanceof, so an AppSetItem never equals a
		// plain AppInfo, even with identical base fields.
		if(obj != null && this.getClass() == obj.getClass()) {
			AppInfo newObj = (AppInfo)obj;
			return (new EqualsBuilder()).append(this.id, newObj.id)
					.append(this.type, newObj.type)
					.append(this.name, newObj.name)
					.append(this.address, newObj.address)
					.append(this.projectName, newObj.projectName)
					.isEquals();
		} else {
			return false;
		}
	}

	public int hashCode() {
		return new HashCodeBuilder()
				.append(this.id)
				.append(this.type)
				.append(this.name)
				.append(this.address)
				.append(this.projectName)
				.hashCode();
	}

}
