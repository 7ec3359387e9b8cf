/*
 * Database connection record for an application: address, port, type, instance, credentials, host
 * id and the list of monitored items, compared by value.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AppDBInfo {
	public long id;
	public String appid;
	public String ip;
	public String port;
	/**数据库名称,已废弃的属性*/
	@Deprecated
	public String itemName;
	public DBType type;
	public String instance;
	public String user;
	public String passwd;
	public String hostid;
	/**
	 * Compared and hashed through List equality, which checks elements in order using
	 * AppDBMonitorInfo's own equals and hashCode.
	 */
	public List<AppDBMonitorInfo> monitorInfos;

	public AppDBInfo(){
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(this.id)
				.append(this.appid)
				.append(this.ip)
				.append(this.port)
				.append(this.itemName)
				.append(this.type)
				.append(this.instance)
				.append(this.user)
				.append(this.passwd)
				.append(this.hostid)
				.append(this.monitorInfos)
				.hashCode();
	}

	/**
	 * Every field takes part, including the deprecated itemName and passwd, so two records that
	 * differ only in password are unequal.
	 */
	@Override
	public boolean equals(Object obj) {
    	if(!(obj instanceof AppDBInfo)){
    		return false;
		}else{
			AppDBInfo appDBInfo = (AppDBInfo)obj;
			return (new EqualsBuilder())
					.append(this.id,appDBInfo.id)
					.append(this.appid,appDBInfo.appid)
					.append(this.ip,appDBInfo.ip)
					.append(this.port,appDBInfo.port)
					.append(this.itemName,appDBInfo.itemName)
					.append(this.type,appDBInfo.type)
					.append(this.instance,appDBInfo.instance)
					.append(this.user,appDBInfo.user)
					.append(this.passwd,appDBInfo.passwd)
					.append(this.hostid,appDBInfo.hostid)
					.append(this.monitorInfos,appDBInfo.monitorInfos)
					.isEquals();
		}
	}
}
