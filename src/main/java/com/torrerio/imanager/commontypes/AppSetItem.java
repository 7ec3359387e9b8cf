/*
 * One application within an application set. It extends AppInfo with a container port, running and
 * capability flags, a service kind, a description and a list of URLs.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AppSetItem extends AppInfo {
	public String containerPort;
	public boolean isRunning;
	// 集群应用类型：iServer,web,portal,other
	public String service;
	// 是否可弹性扩展
	public boolean isScale;
	// 是否可自动负载均衡
	public boolean isAutoScale;
	//是否可文件共享
	public boolean isFTP;
	//是否显示文件共享
	public boolean showFTP;
	// 应用描述
	public String description;
	public List<AppSetItemUrl> appSetItemUrls;

	public AppSetItem() { }

	public boolean equals(Object obj) {
		if(obj != null && this.getClass() == obj.getClass()) {


			AppSetItem newObj = (AppSetItem)obj;
			// Base fields are checked through AppInfo.equals, whose exact-class test passes
			// because both objects already have this class.
			return new EqualsBuilder()
					.appendSuper(super.equals(newObj))
					.append(this.containerPort, newObj.containerPort)
					.append(this.isRunning, newObj.isRunning)
					.append(this.isFTP, newObj.isFTP)
					.append(this.showFTP, newObj.showFTP)
					.append(this.service, newObj.service)
					.append(this.isScale, newObj.isScale)
					.append(this.isAutoScale, newObj.isAutoScale)
					.append(this.description, newObj.description)
					.append(this.appSetItemUrls, newObj.appSetItemUrls)
					.isEquals();
		} else {
			return false;
		}
	}

	/**
	 * Mixes in AppInfo's hash first, then the same nine fields of its own that equals checks.
	 */
	public int hashCode() {
		return new HashCodeBuilder()
				.append(super.hashCode())
				.append(this.containerPort)
				.append(this.isRunning)
				.append(this.isFTP)
				.append(this.showFTP)
				.append(this.service)
				.append(this.isScale)
				.append(this.isAutoScale)
				.append(this.description)
				.append(this.appSetItemUrls)
				.hashCode();
	}
}
