/*
 * Exposes monitored applications over JAX-RS, along with their metric history, alarms, alarm
 * contacts, databases, hosts and web scenarios. Web-scenario calls go to
 * WebScenarioMonitorComponent; every other call goes to ServiceComponent. Both components are
 * injected through setters. Many list endpoints resolve the caller through
 * @Principal(UserId.class) and @Role("ADMIN"): admins get the unscoped query, while other users
 * get a request or argument carrying their numeric user id. Read and delete endpoints by id carry
 * @PermissionExpression strings built from @Alias-named parameters. Some writes return a Void null
 * and rely on @ResponseContent to supply a succeeded MethodResult body.
 */
package com.torrerio.imanager.impl.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrerio.ibase.jerse2ext.annotations.ResponseContent;
import com.torrerio.ibase.jerse2ext.annotations.ResponseStatus;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Role;
import com.torrerio.ibase.shiroext.reflection.api.Alias;
import com.torrerio.ibase.shiroext.reflection.api.PermissionExpression;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.ZabbixHost;
import com.torrerio.icloud.impl.utils.FastJsonUtils;
import com.torrerio.imanager.commontypes.AlarmHistoryInfo;
import com.torrerio.imanager.commontypes.AlarmItem;
import com.torrerio.imanager.commontypes.AppAlarmInfo;
import com.torrerio.imanager.commontypes.AppDBInfo;
import com.torrerio.imanager.commontypes.AppIdHostIdEntry;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;
import com.torrerio.imanager.commontypes.ApplicationInfo;
import com.torrerio.imanager.commontypes.ContactInfo;
import com.torrerio.imanager.commontypes.QueryAlarmHistoryRequest;
import com.torrerio.imanager.commontypes.QueryApplicationRequest;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.commontypes.WebScenarioInfo;
import com.torrerio.imanager.commontypes.ZabbixHistory;
import com.torrerio.imanager.commontypes.ZabbixHostGroupInfoiMgr;
import com.torrerio.imanager.components.ServiceComponent;
import com.torrerio.imanager.monitor.web.scenario.WebScenarioMonitorComponent;
import com.torrerio.imanager.notification.commontypes.NotificationItemEntity;
import com.torrerio.imanager.security.core.UserId;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang3.StringUtils;

public class ServiceResource {

	/**
	 * Handles every endpoint except the webScenario ones; it must be set before requests arrive.
	 */
	private ServiceComponent component;

	/**
	 * Used only by the webScenario endpoints at the end of the class.
	 */
	private WebScenarioMonitorComponent webScenarioMonitorComponent;

	public void setComponent(ServiceComponent component) {
		this.component = component;
	}

	public ServiceComponent getComponent() {
		return component;
	}

	public WebScenarioMonitorComponent getWebScenarioMonitorComponent() {
		return webScenarioMonitorComponent;
	}

	public void setWebScenarioMonitorComponent(WebScenarioMonitorComponent webScenarioMonitorComponent) {
		this.webScenarioMonitorComponent = webScenarioMonitorComponent;
	}

	@GET
	public Page<ApplicationInfo> queryApps(@QueryParam("type") String type, @Principal(UserId.class) UserId user, @Role("ADMIN") boolean isAdmin) {
		QueryApplicationRequest request = new QueryApplicationRequest();
		request.pageSize = -1;
		request.type = type;
		// Admins return here before userId is assigned, so their query is unscoped; any other
		// caller's apps are looked up by their own id.
		if (isAdmin) {
			return getComponent().queryAllApps(request);
		}
		request.userId = user.value;
		return getComponent().queryApp(request);
	}

	@GET
	@Path("{id}")
	@PermissionExpression("objects:${#id}:view")
	public ApplicationInfo getApp(@PathParam("id") @Alias("id") String id) {
		return getComponent().getAppById(id);
	}

	@POST
	@Path("{id}/agentinstalled")
	@ResponseContent(MethodResult.TrueMethodResult.class)
	public Void installedAgent(@PathParam("id") String id, byte[] version) {
		getComponent().installedAgent(id, version, null);
		return null;
	}

	@POST
	@ResponseStatus(201)
	public MethodResult addAppInfo(AppMonitoringInfo info, @Principal(UserId.class) UserId user) throws IOException {
		return getComponent().addApp(info, user);
	}

	@GET
	@Path("{id}/monitoring")
	public MethodResult configAppMonitor(@PathParam("id") String id) throws IOException {
		return getComponent().configAppMonitoring(id);
	}

	@POST
	@Path("deleted")
	@PermissionExpression("objects:${#join(#ids)}:view")
	public BatchOperationResult delete(@Alias("ids") String[] ids) throws IOException {
		return getComponent().removeApp(ids);
	}

	@GET
	@Path("history/daterange")
	public List<ZabbixHistory> queryHistory(@QueryParam("appid") String appid, @QueryParam("itemName") String itemName, @QueryParam("from") long from,
			@QueryParam("to") long to) throws IOException {
		return getComponent().queryHistorybyDateRange(appid, itemName, from, to);
	}

	@GET
	@Path("history/daterange/hostid")
	public List<ZabbixHistory> queryHistoryWithHostId(@QueryParam("hostid") String hostid, @QueryParam("itemName") String itemName, @QueryParam("from") long from,
			@QueryParam("to") long to) throws IOException {
		return getComponent().queryHistorybyDateRangeWithHostid(hostid, itemName, from, to);
	}

	@GET
	@Path("current")
	public ZabbixHistory queryCurrent(@QueryParam("appid") String appid, @QueryParam("itemName") String itemName) throws IOException {
		return getComponent().queryCurrent(appid, itemName);
	}

	@GET
	@Path("current/hostid")
	public ZabbixHistory queryCurrentWithHostId(@QueryParam("hostid") String hostid, @QueryParam("itemName") String itemName) throws IOException {
		return getComponent().queryCurrentWithHostId(hostid, itemName);
	}

	@GET
	@Path("alarm")
	public Page<AppAlarmInfo> getAllAlarmInfo(@Principal(UserId.class) UserId user, @Role("ADMIN") boolean isAdmin) throws IOException {
		QueryRequestByUser request = new QueryRequestByUser();
		request.pageSize = -1;
		// A userId stays unset for admins, so the alarm page covers every user; a non-admin's
		// request is limited to their own id.
		if (!isAdmin) {
			request.userId = user.value;
		}
		return getComponent().getAlarms(request);
	}

	@GET
	@Path("alarm/triggered/{appIds}")
	public List<AppAlarmInfo> getTriggeredAlarms(@PathParam("appIds") String appIds) {
		// The path segment is a comma-separated list. StringUtils.split drops empty tokens, so
		// 1,,2 becomes the array 1 and 2.
		if (StringUtils.isNotBlank(appIds)) {
			String[] ss = StringUtils.split(appIds, ',');
			return getComponent().getTriggeredAlarms(ss);
		}
		// A blank segment returns an empty list without calling the component.
		return Lists.newArrayList();
	}

	@POST
	@Path("alarm")
	public MethodResult addAlarm(AlarmItem item, @Principal(UserId.class) UserId userId) throws IOException {
		return getComponent().addAlarm(item,userId);
	}

	@PUT
	@Path("alarm/{id}")
	public MethodResult editAlarm(@PathParam("id") String alarmid, AlarmItem item) throws IOException {
		MethodResult result = new MethodResult();
		getComponent().updateAlarm(alarmid, item);
		result.isSucceed = true;
		return result;
	}

	@GET
	@Path("alarm/{id}/enable")
	public MethodResult enableAlarm(@PathParam("id") String alarmid) throws IOException {
		MethodResult result = new MethodResult();
		getComponent().enableAlarm(alarmid);
		result.isSucceed = true;
		return result;
	}

	@GET
	@Path("alarm/{id}/disable")
	public MethodResult disableAlarm(@PathParam("id") String alarmid) throws IOException {
		MethodResult result = new MethodResult();
		getComponent().disableAlarm(alarmid);
		result.isSucceed = true;
		return result;
	}

	@POST
	@Path("alarm/deleted")
	@PermissionExpression("objects:${#join(#ids)}:view")
	public BatchOperationResult deletedAlarm(@Alias("ids") String[] alarmids) throws IOException {
		return getComponent().removeAlarm(alarmids);
	}

	@GET
	@Path("alarm/problem")
	public List<NotificationItemEntity> getProblemAlarm(@Principal(UserId.class) UserId user, @Role("ADMIN") boolean isAdmin) throws IOException {
		// -1 stands for all users when passed to getProblemAlarm; a non-admin passes their own id
		// instead.
		int i = -1;
		if (!isAdmin) {
			i = user.value;
		}
		return getComponent().getProblemAlarm(i);
	}

	@POST
	@Path("alarm/contacts")
	public MethodResult addContact(@Principal(UserId.class) UserId user, ContactInfo info) throws IOException {
		// The owner always comes from the authenticated principal, replacing any userId sent in
		// the body.
		info.setUserId(user.value);
		return getComponent().addContact(info, user);
	}

	@GET
	@Path("alarm/contacts")
	public Page<ContactInfo> getContacts(@Principal(UserId.class) UserId user, @Role("ADMIN") boolean isAdmin) throws IOException {
		QueryRequest request = new QueryRequest();
		request.pageSize = -1;
		// Non-admins get only the contacts tied to their own user id; admins fall through to the
		// full list.
		if (!isAdmin)
			return getComponent().getContactsByUserId(request, user.value);
		return getComponent().getContacts(request);
	}

	@GET
	@Path("alarm/contacts/{id}")
	@PermissionExpression("objects:${#id}:view")
	public ContactInfo getContact(@Alias("id") @PathParam("id") String id) throws IOException {
		return getComponent().getContact(id);
	}

	@PUT
	@Path("alarm/contacts/{id}")
	@ResponseContent(MethodResult.TrueMethodResult.class)
	public Void editContact(@PathParam("id") String id, ContactInfo info) throws IOException {
		// The path id overwrites the body id, so the URL decides which contact is updated.
		info.id = id;
		getComponent().updateContact(info);
		return null;
	}

	@POST
	@Path("alarm/contacts/deleted")
	@ResponseContent(MethodResult.TrueMethodResult.class)
	public Void deletedContacts(String[] ids) throws IOException {
		getComponent().deletedContacts(ids);
		return null;
	}

	@GET
	@Path("alarm/{id}")
	public AppAlarmInfo getAlarm(@PathParam("id") String alarmid) {
		return getComponent().getAlarm(alarmid);
	}

	@GET
	@Path("alarm/history")
	public Page<AlarmHistoryInfo> getAlarmHistory(@QueryParam("pageSize") int pageSize, @QueryParam("currentPage") int currentPage, @QueryParam("from") long from,
			@QueryParam("to") long to) throws IOException {
		QueryAlarmHistoryRequest request = new QueryAlarmHistoryRequest();
		request.pageSize = pageSize;
		request.currentPage = currentPage;
		request.from = from;
		request.to = to;
		return getComponent().getAlarmHistoryInfo(request);
	}

	@POST
	@Path("query/hostids")
	public Map<String, String> queryHostIds(String[] appIds) {
		// Builds an app-id-to-host-id map from the entries; if two entries share an appId, the
		// later one overwrites the earlier one.
		HashMap map = Maps.<String,String>newHashMap();
		List<AppIdHostIdEntry> entries = getComponent().getHostIds(appIds);
		entries.forEach((entry)-> {
			map.put(entry.appId,entry.hostId);
		});
		return map;
	}

	@GET
	@Path("database")
	public Page<AppDBInfo> getDatabases(@Principal(UserId.class) UserId user, @Role("ADMIN") boolean isAdmin) {
		QueryRequestByUser request = new QueryRequestByUser();
		request.pageSize = -1;
		if (!isAdmin) {
			request.userId = user.value;
		}
		return getComponent().getDatabases(request);
	}

	@GET
	@Path("database/{id}")
	@PermissionExpression("objects:${#id}:view")
	public AppDBInfo getDatabaseByid(@PathParam("id") @Alias("id") String id) {
		return getComponent().getDatabaseById(id);
	}

	@POST
	@Path("database")
	@ResponseContent(MethodResult.TrueMethodResult.class)
	public Void addDatabase(AppDBInfo info, @Principal(UserId.class) UserId user) throws IOException {
		getComponent().addDatabase(info, user.value);
		return null;
	}

	@POST
	@Path("database/deleted")
	@PermissionExpression("objects:${#ids}:view")
	public BatchOperationResult removeDatabases(@Alias("ids") String[] ids) {
		return getComponent().removeDatabase(ids);
	}

	@GET
	@Path("serverTime")
	public long getServerTime() {
		// Returns the server clock in epoch milliseconds, so clients can align the from and to
		// bounds used by the history queries.
		return System.currentTimeMillis();
	}
	
	@GET
	@Path("{id}/nodeinfo")
	public NodeInfo getNodeInfo(@PathParam("id")String appid) {
		return getComponent().getNodeInfo(appid);
	}

	@GET
	@Path("hosts")
	public List<ZabbixHost> getHosts(@Role("ADMIN") boolean isAdmin, @Principal(UserId.class) UserId user) {
		// Passes the admin flag and the caller's id together and leaves the scoping to the
		// component, unlike the other list endpoints, which branch here.
		return getComponent().getHosts(isAdmin, user.value);
	}

	@GET
	@Path("hostGroups")
	public List<ZabbixHostGroupInfoiMgr> getHostGroups(@QueryParam("groups") String strGroups) {
		// The groups query parameter must hold a JSON string array; for example, ["a","b"] is
		// parsed into a two-element String array.
		String[] ss = (new FastJsonUtils()).fromJson(strGroups, String[].class);
		return getComponent().getHostGroups(ss);
	}

	@POST
	@Path("testemail")
	@ResponseContent(MethodResult.TrueMethodResult.class)
	public Void SendTestEmail(String[] ids) {
		getComponent().sendTestEmail(ids);
		return null;
	}

	@POST
	@Path("webScenario")
	public MethodResult addWebScenario(WebScenarioInfo scenarioInfo, @Principal(UserId.class) UserId user) throws IOException {
		// The id is forced to 0 so that any id sent by the client for a new scenario is discarded.
		scenarioInfo.id = 0L;
		return getWebScenarioMonitorComponent().addWebScenarioMonitor(scenarioInfo, user);

	}

	@PUT
	@Path("webScenario/{id}")
	public MethodResult editWebScenario(@PathParam("id") Long id, WebScenarioInfo scenarioInfo, @Principal(UserId.class) UserId user) throws IOException {
		// The path id overwrites the body id, so the URL decides which scenario is edited.
		scenarioInfo.id = id;
		return getWebScenarioMonitorComponent().editWebScenarioMonitor(scenarioInfo, user);
	}

	@GET
	@Path("webScenario")
	public Page<WebScenarioInfo> getWebScenario(@Role("ADMIN") boolean isAdmin, @Principal(UserId.class) UserId user) throws IOException {
		QueryRequestByUser queryRequestByUser = new QueryRequestByUser();
		queryRequestByUser.pageSize = -1;// all
		// Admins get every scenario without a userId; other callers get a request scoped to their
		// own id.
		if (isAdmin) {
			return getWebScenarioMonitorComponent().getAllWebScenario(queryRequestByUser);
		} else {
			queryRequestByUser.userId = user.value;
			return getWebScenarioMonitorComponent().getWebScenario(queryRequestByUser);
		}
	}

	@GET
	@Path("webScenario/{id}")
	@PermissionExpression("objects:${#id}:view")
	public WebScenarioInfo getWebScenarioById(@Alias("id") @PathParam("id") String id) {
		return getWebScenarioMonitorComponent().getWebScenarioInfoById(id);
	}

	@POST
	@Path("webScenario/deleted")
	@PermissionExpression("objects:${#ids}:view")
	public MethodResult deleteWebScenario(@Alias("ids") String[] ids) throws IOException {
		MethodResult result = new MethodResult();
		// The component returns nothing, so success is reported only because no exception was
		// thrown.
		getWebScenarioMonitorComponent().deleteWebScenario(ids);
		result.isSucceed = true;
		return result;
	}

}
