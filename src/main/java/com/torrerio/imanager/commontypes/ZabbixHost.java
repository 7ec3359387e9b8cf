/*
 * Holds one host as returned in a query result: id, host name, status, agent availability and a
 * list of interfaces. equals and hashCode cover all five fields.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixHost {
	private String hostid;
	private String host;
	private ZabbixHostStatus status;
	/**
	 * ZabbixAgentAvailable defines no equals, so equality here works by identity. It holds for the
	 * shared instances of codes 0 to 2, while a separate object for any other code never matches.
	 */
	private ZabbixAgentAvailable available;
	/**
	 * This is stored and returned by reference; equality compares the list element by element and
	 * in order.
	 */
	private List<ZabbixHostInterface> interfaces;

	public String getHostid() {
		return hostid;
	}

	public void setHostid(String hostid) {
		this.hostid = hostid;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public ZabbixHostStatus getStatus() {
		return status;
	}

	public void setStatus(ZabbixHostStatus status) {
		this.status = status;
	}

	public List<ZabbixHostInterface> getInterfaces() {
		return interfaces;
	}

	public void setInterfaces(List<ZabbixHostInterface> interfaces) {
		this.interfaces = interfaces;
	}

    public ZabbixAgentAvailable getAvailable() {
        return available;
    }

    public void setAvailable(ZabbixAgentAvailable available) {
        this.available = available;
    }

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(hostid).append(host).append(status).append(interfaces).append(available).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
        // Null or another runtime class is never equal.
        if (obj == null || getClass() != obj.getClass()) return false;
		ZabbixHost host2 = (ZabbixHost) obj;
		return new EqualsBuilder().append(hostid, host2.hostid).append(host, host2.host).append(status, host2.status).append(interfaces, host2.interfaces).append(available,host2.available).isEquals();
	}
}
