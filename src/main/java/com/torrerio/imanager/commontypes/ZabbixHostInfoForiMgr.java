/*
 * Extends the shared Zabbix host record without adding any fields.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.ZabbixHostInfo;

public class ZabbixHostInfoForiMgr extends ZabbixHostInfo {

	public ZabbixHostInfoForiMgr() {
	}
}
