/*
 * Pairs a proxy's id with its host name as a mutable bean. Equality and hash code use both fields,
 * so two objects with the same id but different host names are unequal, and two objects whose
 * fields are both null are equal.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 代理信息
 */
public class ZabbixProxy {
	private String proxyId;
	private String host;

	public String getProxyid() {
		return proxyId;
	}

	public void setProxyid(String proxyid) {
		this.proxyId = proxyid;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(proxyId).append(host).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}

		ZabbixProxy proxy = (ZabbixProxy) obj;
		return new EqualsBuilder().append(proxyId, proxy.proxyId).append(host, proxy.host).isEquals();
	}

}
