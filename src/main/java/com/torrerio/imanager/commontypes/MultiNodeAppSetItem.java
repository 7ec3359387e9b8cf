/*
 * Public-field record for one service in a multi-node app set, covering names, port, description,
 * run state, scaling flags, node IPs, replication type and counts, URLs and an image-update flag.
 * equals and hashCode both cover all thirteen fields; they append them in different orders, but
 * equal items still hash alike.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 多节点监控模块中，应用集的单个条目信息
 * 
 */
public class MultiNodeAppSetItem {
	/**
	 * 服务名
	 */
	public String name;
	/**
	 * 服务端口
	 */
	public String port;
	/**
	 * 服务描述
	 */
	public String description;
	/**
	 * 是否启动
	 */
	public boolean isRunning;
	/**
	 * 是否需要缩放
	 */
	public boolean isScale;
	/**
	 * 是否自动缩放
	 */
	public boolean isAutoScale;
	/**
	 * 节点IP
	 */
	public List<String> nodeIps;
	/**
	 * 复制类型
	 */
	public String replicatedType;
	/**
	 * 最大数量
	 */
	public int replicatedSum;
	/**
	 * 运行数量
	 */
	public int replicatedCount;
	/**
	 * 服务地址
	 */
	public List<AppSetItemUrl> appSetItemUrls;
	/**
	 * 是否更新服务镜像
	 */
	public boolean isUpdateServiceImage;
	/**
	 * 服务名称
	 */
	public String serviceName;

	@Override
	public boolean equals(Object obj) {
		// Exact-class check; null and subclass instances give false.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		MultiNodeAppSetItem that = (MultiNodeAppSetItem) obj;
		EqualsBuilder builder = new EqualsBuilder();
		// nodeIps and appSetItemUrls compare by List.equals, so the same IPs in another order make
		// two items unequal, and AppSetItemUrl's own equals decides URL matches.
		builder.append(this.name, that.name).append(this.port, that.port)//
				.append(this.isScale, that.isScale).append(this.isAutoScale, that.isAutoScale)//
				.append(this.description, that.description).append(this.isRunning, that.isRunning)//
				.append(this.nodeIps, that.nodeIps).append(this.replicatedType, that.replicatedType)//
				.append(this.replicatedSum, that.replicatedSum).append(this.replicatedCount, that.replicatedCount)//
				.append(this.appSetItemUrls, that.appSetItemUrls).append(this.serviceName, that.serviceName)//
				.append(this.isUpdateServiceImage, that.isUpdateServiceImage);
		return builder.isEquals();
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(this.name).append(this.port)//
				.append(this.isScale).append(this.isAutoScale)//
				.append(this.description).append(this.isRunning)//
				.append(this.nodeIps).append(this.replicatedType)//
				.append(this.replicatedSum).append(this.replicatedCount)//
				.append(this.isUpdateServiceImage).append(this.appSetItemUrls)//
				.append(this.serviceName);
		return builder.hashCode();
	}

}
