/*
 * Wraps a single ip string. Equality and hash code depend on it alone, so two configs with the
 * same ip, or both with a null ip, are equal and collapse to one entry in a HashSet.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 代理IP模板
 * 
 *
 */
public class ZabbixProxyConfig {
	/**
	 * HOST.IP
	 */
	private String ip;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(ip).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		ZabbixProxyConfig config = (ZabbixProxyConfig) obj;
		return new EqualsBuilder().append(ip, config.ip).isEquals();
	}

}
