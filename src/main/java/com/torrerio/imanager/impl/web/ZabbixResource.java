/*
 * Serves Zabbix monitoring data over REST. One endpoint passes an item.get query by item names and
 * host ids straight through. The other endpoint builds online and offline counts per service type
 * for the caller's applications and databases. That activity endpoint loads the applications
 * through the service component (all of them for admins, only the caller's own otherwise) and maps
 * Zabbix host ids back to applications and databases. It then runs two wildcard item searches
 * through searchItems and tallies the healthy items per type. The executor, config and service
 * component come in through setters and must be set before any request arrives.
 */
package com.torrerio.imanager.impl.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Role;
import com.torrerio.imanager.commontypes.ApplicationInfo;
import com.torrerio.imanager.commontypes.QueryApplicationRequest;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.commontypes.ZabbixConfig;
import com.torrerio.imanager.commontypes.ZabbixMapRequest;
import com.torrerio.imanager.commontypes.ZabbixRequest;
import com.torrerio.imanager.components.ServiceComponent;
import com.torrerio.imanager.restcommontypes.ActivityStatiscsItem;
import com.torrerio.imanager.restcommontypes.QueryZabbixItemsParameter;
import com.torrerio.imanager.security.core.UserId;
import com.torrerio.imanager.zabbix.ZabbixRequestExecutor;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.commons.lang3.StringUtils;

public class ZabbixResource {
	private ZabbixRequestExecutor executor;
	private ZabbixConfig config;
	private ServiceComponent serviceComponent;

	@POST
	@Path("query/items/names")
	public String queryItems(QueryZabbixItemsParameter parameter) throws IOException {
		// The item names go under "filter", which Zabbix matches by exact value, unlike the
		// wildcard "search" used in searchItems.
		Map<String, Object> filter = Maps.newHashMap();
		filter.put("name", parameter.itemNames);
		ZabbixRequest request = new ZabbixMapRequest().method("item.get")
				.paramEntry("output", "extend").paramEntry("hostids", parameter.hostIds)
				.paramEntry("filter", filter);
		// Returns the Zabbix response text as is, without parsing it.
		return executor.execute(config.getServerUri(), request);
	}

	public void setExecuter(ZabbixRequestExecutor executer) {
		this.executor = executer;
	}

	public void setConfig(ZabbixConfig config) {
		this.config = config;
	}

	@GET
	@Path("statistics/activity")
	public ActivityStatiscsItem[] statisticActivity(@Principal(UserId.class) UserId user, @Role("ADMIN") boolean admin) throws IOException {
		List<String> appIds = Lists.newLinkedList();
		HashMap<String,ApplicationInfo> appInfoMap = Maps.newHashMap();
		QueryApplicationRequest queryApplicationRequest = new QueryApplicationRequest();
		queryApplicationRequest.pageSize = -1;
		queryApplicationRequest.type = null;
		// 服务具体分类计数
		Map<String, Integer> appTypeCountMap = Maps.newHashMap();
		if (admin){
			this.serviceComponent.queryAllApps(queryApplicationRequest).getList().forEach(applicationInfo -> {
				String id = String.valueOf(applicationInfo.id);
				appIds.add(id);
				appInfoMap.put(id,applicationInfo);
				// 服务具体分类计数
				int counter = 1;
				// Counts applications per type, e.g. two iServer applications give "iServer" → 1,
				// then 2; this total later becomes the base for offlineCount.
				if (appTypeCountMap.get(applicationInfo.type) != null) {
					counter = appTypeCountMap.get(applicationInfo.type) + 1;
				}
				appTypeCountMap.put(applicationInfo.type, counter);
			});

		}else {
			// Non-admins only see applications queried under their own user id.
			queryApplicationRequest.userId = user.value;
			this.serviceComponent.queryApp(queryApplicationRequest).getList().forEach(
					applicationInfo -> {
						String id = String.valueOf(applicationInfo.id);
						appIds.add(id);
						appInfoMap.put(id,applicationInfo);
						// 服务具体分类计数
						int counter = 1;
						if (appTypeCountMap.get(applicationInfo.type) != null) {
							counter = appTypeCountMap.get(applicationInfo.type) + 1;
						}
						appTypeCountMap.put(applicationInfo.type, counter);
					}
			);
		}


		// Slot 0 holds the database online items and slot 1 the application TCP port items; both
		// are scanned by the same loop below.
		JSONArray[] objects = new JSONArray[2];
		// 获取数据库服务所在的主机
		Map<String, String> databaseHostIdMap = Maps.newHashMap();
		QueryRequestByUser queryRequestByUser = new QueryRequestByUser();
		queryRequestByUser.pageSize = -1;
		if (!admin){
			queryRequestByUser.userId = user.value;
		}
		serviceComponent.getDatabases(queryRequestByUser).getList()
				.forEach(it -> databaseHostIdMap.put(it.hostid, String.valueOf(it.id)));
		objects[0] = searchItems("M_DB_*_Online", databaseHostIdMap.keySet().toArray());
		// 获取application的部署的机器
		Map<String, String> appHostIdsMap = Maps.newHashMap();
		// Maps host id to application id; when one host runs several applications, the last one
		// returned wins.
		serviceComponent.getHostIds(appIds.toArray(new String[appIds.size()])).forEach(v -> appHostIdsMap.put(v.hostId, v.appId));
		objects[1] = searchItems("M_PortTCP", appHostIdsMap.keySet().toArray());
		Map<String, ActivityStatiscsItem> resultMap = Maps.newConcurrentMap();
		// The two arrays are parallel: the lower-case form is the lookup key, the mixed-case form
		// is the type stored in the item and reported.
		String[] types = new String[]{"iServer", "iPortal", "MySQL", "Oracle", "MongoDB"};
		String[] typesLowerCase = new String[]{"iserver", "iportal", "mysql", "oracle", "mongo"};
		for (int k = 0; k < types.length; k++) {
			resultMap.put(typesLowerCase[k], new ActivityStatiscsItem(types[k]));
		}

		Arrays.asList(objects).forEach(array -> {
			for (int i = 0; i < array.size(); i++) {
				JSONObject item = array.getJSONObject(i);
				String name = item.getString("name");
				String key = "";
				if ("M_PortTCP".equals(name)) {
					// A port item counts only if its host resolves to a known application that is
					// not still being created or failed to create.
					String applicationId = appHostIdsMap.get(item.getString("hostid"));
					ApplicationInfo applicationInfo = appInfoMap.get(applicationId);
					if (applicationInfo != null) {
						if (applicationInfo.status.contains("CREATE_FAILED")
								|| applicationInfo.status.contains("CREATING")){
							continue;
						}
						// The application type becomes the key, e.g. "iServer" is looked up as
						// "iserver".
						key = applicationInfo.type;
					} else {
						continue;
					}
				} else if (name.startsWith("M_DB_")) {
					// check database server online
					key = StringUtils.split(name, '_')[2];
				} else {
					continue;
				}
				ActivityStatiscsItem itemObject = resultMap.get(key.toLowerCase(Locale.ENGLISH));
				// An item counts as online only with last value "1" and both state and status "0";
				// keys outside the five known types give null and are ignored.
				if (itemObject != null && "1".equals(item.getString("lastvalue")) && "0".equals(item.getString("state"))
				&& "0".equals(item.getString("status"))) {
					itemObject.onlineCount++;
				}
			}
		} );

		for (ActivityStatiscsItem item : resultMap.values()) {
			// Offline is the counted total minus online, e.g. 3 iServer applications with 2 online
			// give 1; types with no counted applications keep their default offlineCount.
			Integer offline = appTypeCountMap.get(item.type);
			if (offline != null) {
				item.offlineCount = offline - item.onlineCount;
			}
		}
		// The array is sized from the five preset entries and filled in the fixed order of the
		// types array, so the response order stays stable.
		ActivityStatiscsItem[] result = new ActivityStatiscsItem[resultMap.size()];
		for (int i = 0; i < typesLowerCase.length; i++) {
			result[i] = resultMap.get(typesLowerCase[i]);
		}
		return result;
	}

	/**
	 * Runs an item.get wildcard search on the name pattern (e.g. "M_DB_*_Online") limited to the
	 * given hosts, and returns the "result" array from the parsed JSON.
	 */
	private JSONArray searchItems(String name, Object[] hostIds) throws IOException {
		Map<String, Object> searchParams = Maps.newHashMap();
		searchParams.put("name", name);
		ZabbixRequest request = new ZabbixMapRequest().method("item.get").paramEntry("output", "extend")
				.paramEntry("search", searchParams).paramEntry("searchWildcardsEnabled", 1)
				.paramEntry("hostids", hostIds);
		JSONObject object = JSONObject.parseObject(executor.execute(config.getServerUri(), request));
		return object.getJSONArray("result");
	}


	public void setServiceComponent(ServiceComponent serviceComponent) {
		this.serviceComponent = serviceComponent;
	}
}
