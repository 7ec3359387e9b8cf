/*
 * Wraps Zabbix API calls for host groups, hosts, templates, items, history, triggers, user macros,
 * configuration import, web scenarios and proxies as typed Java methods. Every method follows the
 * same path. It builds a ZabbixMapRequest or ZabbixArrayRequest naming an API method and its
 * params, sends it through the shared requestExecutor to config's server URI, parses the returned
 * text with ZabbixJSON against one of the static TypeReference constants, then checks the result.
 * Each create, update and delete call reads back the ID array under a key such as hostids. It
 * fails with Guava's IllegalArgumentException when that key is missing or the count differs from
 * what was sent. Both collaborators come from setters and must be set before the first call.
 */
package com.torrerio.imanager.zabbix.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.torrerio.imanager.commontypes.ZabbixArrayRequest;
import com.torrerio.imanager.commontypes.ZabbixConfig;
import com.torrerio.imanager.commontypes.ZabbixHistory;
import com.torrerio.imanager.commontypes.ZabbixHost;
import com.torrerio.imanager.commontypes.ZabbixHostGroup;
import com.torrerio.imanager.commontypes.ZabbixHostInterface;
import com.torrerio.imanager.commontypes.ZabbixItem;
import com.torrerio.imanager.commontypes.ZabbixItemDataType;
import com.torrerio.imanager.commontypes.ZabbixItemType;
import com.torrerio.imanager.commontypes.ZabbixItemValueType;
import com.torrerio.imanager.commontypes.ZabbixMapRequest;
import com.torrerio.imanager.commontypes.ZabbixProxy;
import com.torrerio.imanager.commontypes.ZabbixRequest;
import com.torrerio.imanager.commontypes.ZabbixResponse;
import com.torrerio.imanager.commontypes.ZabbixStatus;
import com.torrerio.imanager.commontypes.ZabbixTemplate;
import com.torrerio.imanager.commontypes.ZabbixTrigger;
import com.torrerio.imanager.commontypes.ZabbixTriggerPriority;
import com.torrerio.imanager.commontypes.ZabbixTriggerValue;
import com.torrerio.imanager.commontypes.ZabbixUserMacro;
import com.torrerio.imanager.commontypes.ZabbixWebScenarioInfo;
import com.torrerio.imanager.zabbix.Zabbix;
import com.torrerio.imanager.zabbix.ZabbixRequestExecutor;
import com.torrerio.imanager.zabbix.fastjson.ZabbixJSON;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;

public class ZabbixImpl implements Zabbix {
	/**
	 * Each TypeReference is an anonymous subclass so fastjson can recover the full generic
	 * response type at runtime, which a plain Class literal would lose to erasure. They hold no
	 * state and are shared by every instance and call.
	 */
	private static final TypeReference<ZabbixResponse<Map<String, String[]>>> stringArrayMapResponseType = new TypeReference<ZabbixResponse<Map<String, String[]>>>() {
	};

	/**
	 * Used only by importTemplate, whose reply carries a single boolean instead of an ID map.
	 */
	private static final TypeReference<ZabbixResponse<Boolean>> booleanResponseType = new TypeReference<ZabbixResponse<Boolean>>() {
	};

	private static final TypeReference<ZabbixResponse<List<ZabbixTemplate>>> templateListResponseType = new TypeReference<ZabbixResponse<List<ZabbixTemplate>>>() {
	};

	private static final TypeReference<ZabbixResponse<List<ZabbixHostGroup>>> hostGroupListResponseType = new TypeReference<ZabbixResponse<List<ZabbixHostGroup>>>() {
	};

	private static final TypeReference<ZabbixResponse<List<ZabbixHost>>> hostListResponseType = new TypeReference<ZabbixResponse<List<ZabbixHost>>>() {
	};

	private static final TypeReference<ZabbixResponse<List<ZabbixItem>>> itemListResponseType = new TypeReference<ZabbixResponse<List<ZabbixItem>>>() {
	};

	private static final TypeReference<ZabbixResponse<List<ZabbixHistory>>> historyListResponseType = new TypeReference<ZabbixResponse<List<ZabbixHistory>>>() {
	};

	private static final TypeReference<ZabbixResponse<List<ZabbixTrigger>>> triggerListResponseType = new TypeReference<ZabbixResponse<List<ZabbixTrigger>>>() {
	};

	private static final TypeReference<ZabbixResponse<List<ZabbixWebScenarioInfo>>> webScenarioListResponseType = new TypeReference<ZabbixResponse<List<ZabbixWebScenarioInfo>>>() {
	};

	private static final TypeReference<ZabbixResponse<List<ZabbixProxy>>> proxyListResponseType = new TypeReference<ZabbixResponse<List<ZabbixProxy>>>() {
	};

	/**
	 * Turns a request into raw response text; every API method dereferences it, so setExecuter
	 * must run before any call.
	 */
	private ZabbixRequestExecutor requestExecutor;
	/**
	 * Supplies the server URI sent with every request; it is read on each call, so it too must be
	 * set first.
	 */
	private ZabbixConfig config;

	public void setConfig(ZabbixConfig config) {
		this.config = config;
	}

	public void setExecuter(ZabbixRequestExecutor executer) {
		this.requestExecutor = executer;
	}

	/**
	 * Creates a group from its name alone and returns nothing; getHostGroup reads the group back
	 * to obtain the parsed object. The null check on result makes a reply without a result fail
	 * the precondition with IllegalArgumentException.
	 */
	private void createHostGroup(String name) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("hostgroup.create").paramEntry("name", name);
		// The executor attaches the stored authentication, since this is not a user.login call.
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr,
				stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();
		Preconditions.checkArgument(result != null
				&& result.containsKey("groupids"),
				"create zabbix host group error");
		Preconditions.checkArgument(result.get("groupids").length == 1,
				"create zabbix host group error");
	}

	/**
	 * Get-or-create lookup. It matches the group name exactly through filter and, when nothing is
	 * found, creates the group and calls itself again so the returned object is the one parsed
	 * from hostgroup.get. For a new name, the first query returns an empty list and
	 * createHostGroup runs. The recursive query then finds the one new group. Two or more matches
	 * fail the size check.
	 */
	@Override
	public ZabbixHostGroup getHostGroup(String name) throws IOException {
		Map<String, String[]> filterMap = Maps.newHashMap();
		// A one-element String array, which fastjson writes as a JSON array of names.
		filterMap.put("name", new String[]{name});
		ZabbixRequest req = new ZabbixMapRequest()
				.method("hostgroup.get").paramEntry("output", "extend").paramEntry("filter", filterMap);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixHostGroup>> resp = ZabbixJSON.parseObject(respStr,
				hostGroupListResponseType);
		List<ZabbixHostGroup> result = resp.getResult();
		// A null result and an empty list both count as not found.
		if (CollectionUtils.isEmpty(result)) {
			createHostGroup(name);
			// The recursion stops once the newly created group is returned by hostgroup.get.
			return getHostGroup(name);
		} else {
			Preconditions.checkArgument(result.size() == 1,
					"get zabbix host group error");
			return result.get(0);
		}
	}

	/**
	 * Sends interfaces, groups, templates, macros and proxy ID in a single host.create. It returns
	 * the one ID under hostids; a reply with zero or several IDs fails the precondition.
	 */
	@Override
	public String createHost(String name, List<ZabbixHostInterface> hostInterface, List<ZabbixHostGroup> groups,
			List<ZabbixTemplate> templates, List<ZabbixUserMacro> macros, String proxyId) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("host.create").paramEntry("host", name).paramEntry("interfaces", hostInterface).paramEntry("groups", groups)
				.paramEntry("templates", templates).paramEntry("macros", macros).paramEntry("proxy_hostid", proxyId);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr,
				stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();
		Preconditions.checkArgument(result.containsKey("hostids"),
				"create zabbix host error");
		Preconditions.checkArgument(result.get("hostids").length == 1,
				"create zabbix host error");
		return result.get("hostids")[0];
	}

	/**
	 * Replaces the host's template list via host.update. It then requires the reply to name
	 * exactly this host ID, so several IDs or a different ID throw IllegalArgumentException.
	 */
	@Override
	public void updateHostTemplate(String hostId, List<ZabbixTemplate> templates) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("host.update").paramEntry("hostid", hostId).paramEntry("templates", templates);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr,
				stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();
		Preconditions.checkArgument(result.containsKey("hostids"),
				"update zabbix host error");
		Preconditions.checkArgument(result.get("hostids").length == 1,
				"update zabbix host error");
		Preconditions.checkArgument(result.get("hostids")[0].equals(hostId),
				"update zabbix host error");
	}

	/**
	 * Templates are matched on their host field with an exact filter. Exactly one must come back,
	 * so an unknown or duplicated template name throws.
	 */
	@Override
	public ZabbixTemplate getTemplate(String name) throws IOException {
		Map<String, String[]> filterMap = Maps.newHashMap();
		filterMap.put("host", new String[]{name});
		ZabbixRequest req = new ZabbixMapRequest()
				.method("template.get").paramEntry("output", "extend").paramEntry("filter", filterMap);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixTemplate>> resp = ZabbixJSON.parseObject(respStr,
				templateListResponseType);
		List<ZabbixTemplate> result = resp.getResult();
		Preconditions.checkArgument(result.size() == 1, "get zabbix tempalte error");
		return result.get(0);
	}

	/**
	 * The name lookup runs first so an item name already used on this host is refused before
	 * anything is created. The check and the create are two separate requests.
	 */
	@Override
	public String createItem(String itemName, String hostId, String key, String interfaceId, ZabbixItemType type,
			ZabbixItemDataType dataType, ZabbixItemValueType valueType, ZabbixStatus status, int delay, String delayFlex)
					throws IOException {
		Preconditions.checkArgument(searchItemsByName(hostId, itemName).size() == 0, "zabbix host itemname exists, please ensure ths itemname in host is unique");

		// history and trends are fixed at 7 and 14 for every item created here. The enum arguments
		// are passed as objects, so their JSON form depends on how ZabbixJSON serializes those
		// types.
		ZabbixRequest req = new ZabbixMapRequest()
				.method("item.create").paramEntry("name", itemName).paramEntry("type", type)
				.paramEntry("hostid", hostId).paramEntry("interfaceid", interfaceId)
				.paramEntry("key_", key).paramEntry("value_type", valueType).paramEntry("status", status)
				.paramEntry("data_type", dataType).paramEntry("delay", delay).paramEntry("delay_flex", delayFlex)
				.paramEntry("history", 7).paramEntry("trends", 14);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr,
				stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();
		Preconditions.checkArgument(result.containsKey("itemids"),
				"create zabbix host item error");
		Preconditions.checkArgument(result.get("itemids").length == 1,
				"create zabbix host item error");
		return result.get("itemids")[0];
	}

	/**
	 * Same exact-name lookup that createItem uses as its duplicate check, but here exactly one
	 * match is required; zero or several throw IllegalArgumentException.
	 */
	@Override
	public ZabbixItem getItem(String hostId, String itemname) throws IOException {
		List<ZabbixItem> items = searchItemsByName(hostId, itemname);
		Preconditions.checkArgument(items.size() == 1, "get zabbix host item error, please ensure ths itemname in host is unique");

		return items.get(0);
	}

	/**
	 * Looks the item up by key among web items and requires exactly one hit.
	 */
	@Override
	public ZabbixItem getWebItem(String hostId, String key) throws IOException {
		List<ZabbixItem> items = searchWebItemsByKey(hostId, key);
		Preconditions.checkArgument(items.size() == 1, "get zabbix host item error, please ensure ths itemname in host is unique");

		return items.get(0);
	}

	/**
	 * Takes bounds in epoch milliseconds and sends them as Unix seconds. TimeUnit.convert
	 * truncates, so startFrom 90_999 becomes 90 and endTo 120_500 becomes 120. The item's
	 * value_type chooses which history kind is read. Results arrive newest first because of the
	 * clock DESC sort.
	 */
	@Override
	public List<ZabbixHistory> getHistoryByDateRange(ZabbixItem item, long startFrom, long endTo) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("history.get").paramEntry("output", "extend")
				.paramEntry("history", item.getValue_type())
				.paramEntry("time_from", TimeUnit.SECONDS.convert(startFrom, TimeUnit.MILLISECONDS))
				.paramEntry("time_till", TimeUnit.SECONDS.convert(endTo, TimeUnit.MILLISECONDS))
				.paramEntry("sortfield", "clock").paramEntry("sortorder", "DESC")
				.paramEntry("itemids", item.getItemid());
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixHistory>> resp = ZabbixJSON.parseObject(respStr,
				historyListResponseType);

		return resp.getResult();
	}

	/**
	 * With clock sorted DESC and limit set, this returns the count most recent values of the item,
	 * newest first; count 10 gives the last ten samples.
	 */
	@Override
	public List<ZabbixHistory> getHistoryByCount(ZabbixItem item, int count) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("history.get").paramEntry("output", "extend")
				.paramEntry("history", item.getValue_type())
				.paramEntry("limit", count)
				.paramEntry("sortfield", "clock").paramEntry("sortorder", "DESC")
				.paramEntry("itemids", item.getItemid());
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixHistory>> resp = ZabbixJSON.parseObject(respStr,
				historyListResponseType);

		return resp.getResult();
	}

	/**
	 * Fetches one host by ID with its interfaces added through selectInterfaces; an unknown ID
	 * gives an empty list and fails the size check.
	 */
	@Override
	public ZabbixHost getHost(String hostId) throws IOException {

		ZabbixRequest req = new ZabbixMapRequest()
				.method("host.get").paramEntry("selectInterfaces", "extend").paramEntry("output", "extend")
				.paramEntry("hostids", new String[]{hostId});
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixHost>> resp = ZabbixJSON.parseObject(respStr,
				hostListResponseType);
		List<ZabbixHost> result = resp.getResult();
		Preconditions.checkArgument(result.size() == 1,
				"get zabbix host error");
		return result.get(0);
	}

	/**
	 * Exact lookup on the host name. Unlike getHost, it does not demand a single match: it returns
	 * the first host's ID, or null when nothing is found.
	 */
	@Override
	public String getHostId(String hostName) throws IOException {
		Map<String, String[]> filterMap = Maps.newHashMap();
		filterMap.put("host", new String[]{hostName});
		ZabbixRequest req = new ZabbixMapRequest()
				.method("host.get").paramEntry("output", "extend").paramEntry("filter", filterMap);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixHost>> resp = ZabbixJSON.parseObject(respStr,	hostListResponseType);
		List<ZabbixHost> result = resp.getResult();
		// Null and empty results both map to a null return.
		if(result != null && result.size() > 0) {
			return result.get(0).getHostid();
		}
		return null;
	}

	/**
	 * Uses filter, the API's exact-match parameter, on the item name within one host. It returns
	 * the parsed list as is: createItem expects it empty and getItem expects one entry.
	 */
	private List<ZabbixItem> searchItemsByName(String hostId, String itemName) throws IOException {
		Map<String, String> search = Maps.newHashMap();
		search.put("name", itemName);

		ZabbixRequest req = new ZabbixMapRequest()
				.method("item.get").paramEntry("output", "extend").paramEntry("hostids", hostId).paramEntry("filter", search);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixItem>> resp = ZabbixJSON.parseObject(respStr,
				itemListResponseType);

		return resp.getResult();
	}

	/**
	 * Sends webitems true so web-scenario items are included. It matches key_ through search
	 * rather than filter, so the server's search matching applies instead of the exact comparison
	 * used in searchItemsByName.
	 */
	private List<ZabbixItem> searchWebItemsByKey(String hostId, String key) throws IOException {
		Map<String, String> search = Maps.newHashMap();
		search.put("key_", key);

		ZabbixRequest req = new ZabbixMapRequest()
				.method("item.get").paramEntry("output", "extend").paramEntry("hostids", hostId).paramEntry("webitems", true).paramEntry("search", search);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixItem>> resp = ZabbixJSON.parseObject(respStr,
				itemListResponseType);

		return resp.getResult();
	}

	/**
	 * Built as a ZabbixArrayRequest, unlike the map requests elsewhere, with the IDs under a
	 * params entry. Success needs the reply to list as many hostids as were sent; deleting three
	 * IDs requires three back.
	 */
	@Override
	public void deleteHost(String[] hostIds) throws IOException {
		ZabbixRequest req = new ZabbixArrayRequest()
				.method("host.delete").paramEntry("params", hostIds);

		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr,
				stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();

		Preconditions.checkArgument(result.containsKey("hostids"),
				"delete zabbix host error");
		Preconditions.checkArgument(result.get("hostids").length == hostIds.length,
				"delete zabbix host error");
	}

	/**
	 * Wraps the ID in a one-element array, so the count check expects exactly one deleted ID.
	 */
	@Override
	public void deleteHost(String hostId) throws IOException {
		deleteHost(new String[] { hostId });
	}

	/**
	 * Status is sent as status.getValue() while priority goes in as the enum object, and type is
	 * always 1. The new trigger ID is the single entry under triggerids.
	 */
	@Override
	public String createTrigger(String expression, ZabbixTriggerPriority priority,
			ZabbixStatus status, String description) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("trigger.create").paramEntry("description", description).paramEntry("expression", expression)
				.paramEntry("status", status.getValue()).paramEntry("type", 1).paramEntry("priority", priority);

		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr,
				stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();
		Preconditions.checkArgument(result.containsKey("triggerids"),
				"create zabbix trigger error");
		Preconditions.checkArgument(result.get("triggerids").length == 1,
				"create zabbix trigger error");

		return result.get("triggerids")[0];
	}

	/**
	 * Writes description, expression, status and priority from the trigger object and sets type to
	 * 1, as in createTrigger. The reply must hold one trigger ID, but that ID is not compared with
	 * the one sent.
	 */
	@Override
	public void updateTrigger(ZabbixTrigger trigger) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("trigger.update").paramEntry("triggerid", trigger.getTriggerid()).paramEntry("description", trigger.getDescription())
				.paramEntry("expression", trigger.getExpression()).paramEntry("status", trigger.getStatus())
				.paramEntry("type", 1).paramEntry("priority", trigger.getPriority());

		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr,
				stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();

		Preconditions.checkArgument(result.containsKey("triggerids"),
				"update zabbix trigger error");
		Preconditions.checkArgument(result.get("triggerids").length == 1,
				"update zabbix trigger error");
	}

	/**
	 * Sends only triggerid and status, so no other trigger field is part of this update.
	 */
	@Override
	public void updateTriggerStatus(ZabbixTrigger trigger) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("trigger.update").paramEntry("triggerid", trigger.getTriggerid())
				.paramEntry("status", trigger.getStatus());

		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr,
				stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();

		Preconditions.checkArgument(result.containsKey("triggerids"),
				"update zabbix trigger error");
		Preconditions.checkArgument(result.get("triggerids").length == 1,
				"update zabbix trigger error");
	}

	/**
	 * Also built as a ZabbixArrayRequest, here with a one-element triggerids entry; exactly one ID
	 * must come back.
	 */
	@Override
	public void deleteTrigger(String triggerId) throws IOException {
		ZabbixRequest req = new ZabbixArrayRequest()
				.method("trigger.delete").paramEntry("triggerids", new String[]{triggerId});

		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr,
				stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();

		Preconditions.checkArgument(result.containsKey("triggerids"),
				"delete zabbix trigger error");
		Preconditions.checkArgument(result.get("triggerids").length == 1,
				"delete zabbix trigger error");
	}

	/**
	 * expandExpression is sent as the string true to get the expression in expanded form. The ID
	 * must match exactly one trigger.
	 */
	@Override
	public ZabbixTrigger getTrigger(String triggerId) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("trigger.get").paramEntry("output", "extend")
				.paramEntry("triggerids", new String[]{triggerId}).paramEntry("expandExpression", "true");

		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixTrigger>> resp = ZabbixJSON.parseObject(respStr,
				triggerListResponseType);
		List<ZabbixTrigger> result = resp.getResult();

		Preconditions.checkArgument(result.size() == 1, "get zabbix trigger error");

		return result.get(0);
	}

	/**
	 * All triggers of one host, expressions expanded as in getTrigger, returned without any size
	 * check.
	 */
	@Override
	public List<ZabbixTrigger> getTriggersByHostId(String hostId) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("trigger.get").paramEntry("output", "extend").paramEntry("hostids", new String[]{hostId})
				.paramEntry("expandExpression", "true");

		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixTrigger>> resp = ZabbixJSON.parseObject(respStr, triggerListResponseType);

		List<ZabbixTrigger> result = resp.getResult();

		return result;
	}

	/**
	 * Narrows the host's triggers to those whose value equals ZabbixTriggerValue.Proplem, with
	 * active set to true. Expressions are not expanded here, unlike getTriggersByHostId.
	 */
	@Override
	public List<ZabbixTrigger> getProblemTriggersByHostId(String hostId) throws IOException {
		Map<String, ZabbixTriggerValue> filter = Maps.newHashMap();
		filter.put("value", ZabbixTriggerValue.Proplem);

		ZabbixRequest req = new ZabbixMapRequest()
				.method("trigger.get").paramEntry("output", "extend").paramEntry("hostids", new String[]{hostId})
				.paramEntry("active", true).paramEntry("filter", filter);

		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixTrigger>> resp = ZabbixJSON.parseObject(respStr,
				triggerListResponseType);
		List<ZabbixTrigger> result = resp.getResult();

		return result;
	}

	/**
	 * Batch lookup by IDs; nothing relates the returned list's size to triggerIds.
	 */
	@Override
	public List<ZabbixTrigger> getTriggers(String[] triggerIds) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("trigger.get").paramEntry("triggerids", triggerIds).paramEntry("output", "extend");

		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixTrigger>> resp = ZabbixJSON.parseObject(respStr, triggerListResponseType);
		List<ZabbixTrigger> result = resp.getResult();

		return result;
	}

	/**
	 * Same value filter and active flag as getProblemTriggersByHostId, applied to an explicit ID
	 * list instead of a host.
	 */
	@Override
	public List<ZabbixTrigger> getProblemTriggers(String[] triggerIds) throws IOException {
		Map<String, ZabbixTriggerValue> filter = Maps.newHashMap();
		filter.put("value", ZabbixTriggerValue.Proplem);

		ZabbixRequest req = new ZabbixMapRequest()
				.method("trigger.get").paramEntry("triggerids", triggerIds).paramEntry("active", true).paramEntry("output", "extend").paramEntry("filter", filter);

		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixTrigger>> resp = ZabbixJSON.parseObject(respStr, triggerListResponseType);
		List<ZabbixTrigger> result = resp.getResult();

		return result;
	}

	/**
	 * Creates one host-level macro and returns its ID from hostmacroids; the reply must carry
	 * exactly one.
	 */
	@Override
	public String createUserMacro(String hostId, String macro, String value) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("usermacro.create").paramEntry("hostid", hostId).paramEntry("macro", macro).paramEntry("value", value);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr,
				stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();
		Preconditions.checkArgument(result.containsKey("hostmacroids"),
				"update zabbix trigger error");
		Preconditions.checkArgument(result.get("hostmacroids").length == 1,
				"update zabbix trigger error");
		return result.get("hostmacroids")[0];
	}

	/**
	 * Builds configuration.import rules. Templates and hosts may be created or updated. Items also
	 * set deleteMissing, so items missing from the XML are deleted on import. The method returns
	 * the boolean result of the reply.
	 */
	@Override
	public boolean importTemplate(String xmlString) throws IOException {
		Map<String, Object> rules = Maps.newHashMap();
		Map<String, Object> templateRules = Maps.newHashMap();
		templateRules.put("createMissing", true);
		templateRules.put("updateExisting", true);
		rules.put("templates", templateRules);

		Map<String, Object> itemRules = Maps.newHashMap();
		itemRules.put("createMissing", true);
		itemRules.put("updateExisting", true);
		itemRules.put("deleteMissing", true);
		rules.put("items", itemRules);

		Map<String, Object> hostRules = Maps.newHashMap();
		hostRules.put("createMissing", true);
		hostRules.put("updateExisting", true);
		rules.put("hosts", hostRules);

		ZabbixRequest req = new ZabbixMapRequest()
				.method("configuration.import").paramEntry("rules", rules).paramEntry("format", "xml")
				.paramEntry("source", xmlString);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Boolean> resp = ZabbixJSON.parseObject(respStr, booleanResponseType);
		return resp.getResult();
	}

	/**
	 * Turns each map entry into a {macro, value} JSON object, in the map's iteration order, and
	 * sends the array as macros in host.update; an empty map sends an empty array. The reply must
	 * name exactly this host.
	 */
	@Override
	public void updateHostMacro(String hostId, Map<String, String> macros) throws IOException {
		JSONArray macroObj = new JSONArray();
		for (Map.Entry<String, String> entry : macros.entrySet()) {
			JSONObject obj = new JSONObject();
			obj.put("macro", entry.getKey());
			obj.put("value", entry.getValue());
			macroObj.add(obj);
		}

		ZabbixRequest req = new ZabbixMapRequest()
				.method("host.update").paramEntry("hostid", hostId).paramEntry("macros", macroObj);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr,
				stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();
		Preconditions.checkArgument(result.containsKey("hostids"),
				"update zabbix host error");
		Preconditions.checkArgument(result.get("hostids").length == 1,
				"update zabbix host error");
		Preconditions.checkArgument(result.get("hostids")[0].equals(hostId),
				"update zabbix host error");
	}

	/**
	 * Reads name, hostid, steps and delay straight from the info object's fields and returns the
	 * single ID under httptestids.
	 */
	@Override
	public String createWebScenario(ZabbixWebScenarioInfo info) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("httptest.create").paramEntry("name", info.name)
				.paramEntry("hostid", info.hostid)
				.paramEntry("steps", info.steps)
				.paramEntry("delay", info.delay);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr, stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();
		Preconditions.checkArgument(result.containsKey("httptestids"), "create zabbix web scenario error");
		Preconditions.checkArgument(result.get("httptestids").length == 1, "create zabbix web scenario error");
		return result.get("httptestids")[0];
	}

	/**
	 * selectSteps extend makes each returned scenario carry its steps; the list is returned
	 * unchecked.
	 */
	@Override
	public List<ZabbixWebScenarioInfo> getWebScenario(String[] ids) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest()
				.method("httptest.get").paramEntry("output", "extend").paramEntry("selectSteps", "extend").paramEntry("httptestids", ids);

		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixWebScenarioInfo>> resp = ZabbixJSON.parseObject(respStr,
				webScenarioListResponseType);
		List<ZabbixWebScenarioInfo> result = resp.getResult();

		return result;
	}

	/**
	 * Exact lookup by proxy name. It returns the first proxy's ID, or null when the result is null
	 * or empty, following the same convention as getHostId.
	 */
	@Override
	public String getProxyId(String proxyName) throws IOException {
		Map<String, String[]> filterMap = Maps.newHashMap();
		filterMap.put("host", new String[]{proxyName});
		ZabbixRequest req = new ZabbixMapRequest().method("proxy.get").paramEntry("output", "extend")
				.paramEntry("selectInterface", "extend").paramEntry("filter", filterMap);
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<List<ZabbixProxy>> resp = ZabbixJSON.parseObject(respStr, proxyListResponseType);

		return CollectionUtils.isEmpty(resp.getResult()) ? null : resp.getResult().get(0).getProxyid();
	}

	/**
	 * Creates a proxy with only its name and a status sent as the string 5. It returns the single
	 * new ID from proxyids.
	 */
	@Override
	public String createZabbixProxy(String proxyName) throws IOException {
		ZabbixRequest req = new ZabbixMapRequest().method("proxy.create")
				.paramEntry("host", proxyName)
				.paramEntry("status", "5");
		String respStr = requestExecutor.execute(config.getServerUri(), req);
		ZabbixResponse<Map<String, String[]>> resp = ZabbixJSON.parseObject(respStr, stringArrayMapResponseType);
		Map<String, String[]> result = resp.getResult();
		Preconditions.checkArgument(result.containsKey("proxyids"),	"create zabbix proxy error");
		Preconditions.checkArgument(result.get("proxyids").length == 1,
			"create zabbix proxy error");
		return result.get("proxyids")[0];
	}
}
