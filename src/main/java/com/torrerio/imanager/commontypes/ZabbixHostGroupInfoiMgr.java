/*
 * Extends the shared Zabbix host group record with an array of extended host records.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.ZabbixHostGroupInfo;

public class ZabbixHostGroupInfoiMgr extends ZabbixHostGroupInfo {
	public ZabbixHostInfoForiMgr[] imgrHosts;

	public ZabbixHostGroupInfoiMgr() {
	}
}
