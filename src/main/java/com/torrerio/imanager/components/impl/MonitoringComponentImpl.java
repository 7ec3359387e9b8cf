/*
 * Implements the monitoring component by forwarding host, item, history, trigger, macro, template
 * and proxy operations to a Zabbix client and returning its results. Most methods pass calls
 * straight through. The added logic covers three cases: resolving a host group by name when
 * creating a host, masking the last values of agent items whose data cannot be current, and
 * changing a trigger's status by reading the trigger and writing it back. IOExceptions from the
 * client propagate unchanged.
 */
package com.torrerio.imanager.components.impl;

import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.ZabbixAgentAvailable;
import com.torrerio.imanager.commontypes.ZabbixHistory;
import com.torrerio.imanager.commontypes.ZabbixHost;
import com.torrerio.imanager.commontypes.ZabbixHostGroup;
import com.torrerio.imanager.commontypes.ZabbixHostInterface;
import com.torrerio.imanager.commontypes.ZabbixHostStatus;
import com.torrerio.imanager.commontypes.ZabbixItem;
import com.torrerio.imanager.commontypes.ZabbixItemDataType;
import com.torrerio.imanager.commontypes.ZabbixItemState;
import com.torrerio.imanager.commontypes.ZabbixItemType;
import com.torrerio.imanager.commontypes.ZabbixItemValueType;
import com.torrerio.imanager.commontypes.ZabbixStatus;
import com.torrerio.imanager.commontypes.ZabbixTemplate;
import com.torrerio.imanager.commontypes.ZabbixTrigger;
import com.torrerio.imanager.commontypes.ZabbixTriggerPriority;
import com.torrerio.imanager.commontypes.ZabbixUserMacro;
import com.torrerio.imanager.components.MonitoringComponent;
import com.torrerio.imanager.zabbix.Zabbix;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MonitoringComponentImpl implements MonitoringComponent {
	/**
	 * Returned in place of the last value when an agent item's reading is not usable.
	 */
	private static final String ZERO = "0";
	private Zabbix zabbix;

	public void setZabbix(Zabbix zabbix) {
		this.zabbix = zabbix;
	}

	@Override
	public String createHost(String name, ZabbixHostStatus status, String groupname,
			List<ZabbixHostInterface> interfaces, List<ZabbixTemplate> templates, List<ZabbixUserMacro> macros,
			String proxyId) throws IOException {
		// The group name is resolved first, and the host is created in exactly that one group,
		// passed as a single-element list.
		ZabbixHostGroup zabbixHostGroup = zabbix.getHostGroup(groupname);
		return zabbix.createHost(name, interfaces, Lists.newArrayList(zabbixHostGroup), templates, macros, proxyId);
	}

	@Override
	public void deleteHost(String hostid) throws IOException {
		zabbix.deleteHost(hostid);
	}

	@Override
	public ZabbixHost getHost(String hostid) throws IOException {
		return zabbix.getHost(hostid);
	}

	@Override
	public String createItem(String name, String hostid, String key, String interfaceid, ZabbixItemType type, ZabbixItemDataType datatype,
			ZabbixItemValueType valuetype, ZabbixStatus status, int delay, String delay_flex) throws IOException {
		// Passed through unchanged; delay and delay_flex are forwarded as given.
		return zabbix.createItem(name, hostid, key, interfaceid, type, datatype, valuetype, status, delay, delay_flex);
	}

	@Override
	public ZabbixTemplate geTemplate(String templateName) throws IOException {
		return zabbix.getTemplate(templateName);
	}

	@Override
	public String getItemLastValue(String hostid, String itemName) throws IOException {
		// Host and item are both fetched before any check, because the host's agent availability
		// decides the agent-item case.
		ZabbixHost host = zabbix.getHost(hostid);
		ZabbixItem item = zabbix.getItem(hostid, itemName);
		
		// Items of any other type skip the check and return their stored last value. An agent item
		// on an available host that is supported and enabled also returns its stored value; if any
		// one of those three conditions fails, the result is "0".
		if (ZabbixItemType.ZABBIXAGENT.equals(item.getType())) {
			//如果是 zabbix agent 类型的检测项，需要判断代理的状态，如果代理被禁用，或者检测项本身不支持、被禁用，
			//那么也将值置为 0
			if (!host.getAvailable().equals(ZabbixAgentAvailable.available)
					|| item.getState().equals(ZabbixItemState.NOTSUPPORTED)
					|| item.getStatus().equals(ZabbixStatus.DISABLE)) {
				return ZERO;
			}
		}
		
		return item.getLastvalue();
	}
	
	@Override
	public String getItemLastValueByKey(String hostid, String key) throws IOException {
		ZabbixHost host = zabbix.getHost(hostid);
		// Same rule as getItemLastValue, but the item is looked up by key through getWebItem
		// rather than by name.
		ZabbixItem webItem = zabbix.getWebItem(hostid, key);
		
		if (ZabbixItemType.ZABBIXAGENT.equals(webItem.getType())) {
			//如果是 zabbix agent 类型的检测项，需要判断代理的状态，如果代理被禁用，或者检测项本身不支持、被禁用，
			//那么也将值置为 0
			if (!host.getAvailable().equals(ZabbixAgentAvailable.available)
					|| webItem.getState().equals(ZabbixItemState.NOTSUPPORTED)
					|| webItem.getStatus().equals(ZabbixStatus.DISABLE)) {
				return ZERO;
			}
		}
		
		return webItem.getLastvalue();
	}

	@Override
	public List<ZabbixHistory> getHistoryDatasByDateRange(String hostid, String itemName, long from, long to)
			throws IOException {
		// The item is resolved from its name first, and history is then queried for that item
		// object between from and to.
		ZabbixItem item = zabbix.getItem(hostid, itemName);
		return zabbix.getHistoryByDateRange(item, from, to);
	}

	@Override
	public List<ZabbixHistory> getHistoryDatasByCount(String hostid, String itemName, int count) throws IOException {
		// Same resolution step; count bounds how many history entries are requested.
		ZabbixItem item = zabbix.getItem(hostid, itemName);
		return zabbix.getHistoryByCount(item, count);
	}

	@Override
	public String createTrigger(String expression, ZabbixTriggerPriority priority, ZabbixStatus status,
			String description) throws IOException {
		return zabbix.createTrigger(expression, priority, status, description);
	}

	@Override
	public void deleteTrigger(String triggerid) throws IOException {
		zabbix.deleteTrigger(triggerid);

	}

	@Override
	public void enableTrigger(String triggerid) throws IOException {
		// Reads the full trigger, changes only its status and writes it back, so the other fields
		// are sent as they were read.
		ZabbixTrigger trigger = zabbix.getTrigger(triggerid);
		trigger.setStatus(ZabbixStatus.ENABLE);
		zabbix.updateTriggerStatus(trigger);
	}

	@Override
	public void disableTrigger(String triggerid) throws IOException {
		// Mirror of enableTrigger, setting DISABLE.
		ZabbixTrigger trigger = zabbix.getTrigger(triggerid);
		trigger.setStatus(ZabbixStatus.DISABLE);
		zabbix.updateTriggerStatus(trigger);
	}

	@Override
	public void updateTrigger(ZabbixTrigger trigger) throws IOException {
		zabbix.updateTrigger(trigger);
	}

	@Override
	public ZabbixTrigger getTrigger(String triggerid) throws IOException {
		return zabbix.getTrigger(triggerid);
	}

	@Override
	public String createUserMacro(String hostid, String macro, String value) throws IOException {
		return zabbix.createUserMacro(hostid, macro, value);
	}

	@Override
	public boolean importTemplate(String templateStr) throws IOException {
		return zabbix.importTemplate(templateStr);
	}

	@Override
	public void updateHostMacros(String hostid, Map<String, String> macros) throws IOException {
		zabbix.updateHostMacro(hostid, macros);
	}

	@Override
	public String getHostId(String hostName) throws IOException {
		return zabbix.getHostId(hostName);
	}

	@Override
	public String createZabbixProxy(String proxyName) throws IOException {
		return zabbix.createZabbixProxy(proxyName);
	}

	@Override
	public String getZabbixProxyId(String proxyName) throws IOException {
		return zabbix.getProxyId(proxyName);
	}

}
