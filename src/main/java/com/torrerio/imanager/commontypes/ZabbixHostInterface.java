/*
 * Holds one network interface of a monitored host as a mutable bean. The getters and setters use
 * run-together lowercase names such as getInterfaceid and getUseip, while the fields are camel
 * case. Setting the ip or the dns also switches the useIp flag, so whichever of those two setters
 * runs last decides whether useIp is 1 or 0. Equality and hash code cover all eight fields.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixHostInterface {

	private String interfaceId;
	private String hostId;
	/**
	 * ip and dns start as empty strings, and main and useIp start at 1, so two freshly built
	 * instances compare equal.
	 */
	private String ip = "";
	private String port;
	private ZabbixHostInterfaceType type;
	private int main = 1;
	private String dns = "";
	private int useIp = 1;

	public String getInterfaceid() {
		return interfaceId;
	}

	public void setInterfaceid(String interfaceid) {
		this.interfaceId = interfaceid;
	}

	public String getHostid() {
		return hostId;
	}

	public void setHostid(String hostid) {
		this.hostId = hostid;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
		// setIp forces useIp to 1 even if setUseip was called before it; a later setUseip call
		// overrides it again.
		useIp = 1;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public ZabbixHostInterfaceType getType() {
		return type;
	}

	public void setType(ZabbixHostInterfaceType type) {
		this.type = type;
	}

	public int getMain() {
		return main;
	}

	public void setMain(int main) {
		this.main = main;
	}

	public String getDns() {
		return dns;
	}

	public void setDns(String dns) {
		this.dns = dns;
		// Setting dns forces useIp to 0, so calling setIp and then setDns leaves useIp at 0, and
		// the reverse order leaves it at 1.
		useIp = 0;
	}

	public int getUseip() {
		return useIp;
	}

	public void setUseip(int useip) {
		this.useIp = useip;
	}

	@Override
	public int hashCode() {
		// The fields are listed in the same order as in equals, which keeps the rule that equal
		// objects have equal hash codes.
		return new HashCodeBuilder().append(interfaceId).append(hostId).append(ip).append(port).append(type).append(main)
				.append(useIp).append(dns).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		ZabbixHostInterface zhi = (ZabbixHostInterface) obj;
		return new EqualsBuilder().append(interfaceId, zhi.interfaceId).append(hostId, zhi.hostId).append(ip, zhi.ip)
				.append(port, zhi.port).append(type, zhi.type).append(main, zhi.main).append(useIp, zhi.useIp)
				.append(dns, zhi.dns).isEquals();
	}

}
