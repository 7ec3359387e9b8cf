/*
 * Manages URL monitors by pairing a local database record with Zabbix objects: a host named
 * "WEB_URL_<id>", a web scenario with one step, and a trigger on that scenario's failure item.
 * Adding checks the license URL count, then creates the host, the scenario and the trigger in that
 * order, and finally stores the record, an operation-control entry, the user link and an
 * alarm-info row keyed by the trigger id. Deleting reads the stored host and trigger ids first,
 * then removes the Zabbix hosts, alarm infos, user links and records, and notifies operation
 * control. Editing is a delete followed by an add under the same id. Queries read from the DAO and
 * can set each entry's status from Zabbix problem triggers and latest item values.
 */
package com.torrerio.imanager.monitor.web.scenario.impl;

import com.google.common.collect.Lists;
import com.huawei.esdk.fusioncompute.local.impl.utils.StringUtils;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AlarmInfo;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.commontypes.WebScenarioInfo;
import com.torrerio.imanager.commontypes.WebScenarioStatus;
import com.torrerio.imanager.commontypes.ZabbixHostGroup;
import com.torrerio.imanager.commontypes.ZabbixHostInterface;
import com.torrerio.imanager.commontypes.ZabbixHostInterfaceType;
import com.torrerio.imanager.commontypes.ZabbixStatus;
import com.torrerio.imanager.commontypes.ZabbixTrigger;
import com.torrerio.imanager.commontypes.ZabbixTriggerPriority;
import com.torrerio.imanager.commontypes.ZabbixWebScenarioInfo;
import com.torrerio.imanager.commontypes.ZabbixWebScenarioStepInfo;
import com.torrerio.imanager.components.CapabilitiesComponent;
import com.torrerio.imanager.components.MonitoringComponent;
import com.torrerio.imanager.components.OperationControlMisComponent;
import com.torrerio.imanager.dao.WebScenarioDao;
import com.torrerio.imanager.dao.mapper.AlarmInfoMapper;
import com.torrerio.imanager.impl.resource.MonitorMisi18nResource;
import com.torrerio.imanager.monitor.web.scenario.WebScenarioMonitorComponent;
import com.torrerio.imanager.security.core.UserId;
import com.torrerio.imanager.util.IdGenerator;
import com.torrerio.imanager.zabbix.Zabbix;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class WebScenarioMonitorComponentImpl implements WebScenarioMonitorComponent {
	/**
	 * Formats localized messages from MonitorMisi18nResource, here the message returned when the
	 * license limit blocks an add.
	 */
	private static MessageConveyor<MonitorMisi18nResource> messageConveyor = new MessageConveyor<MonitorMisi18nResource>(
			MonitorMisi18nResource.class);
	/**
	 * %1$s is the host name and %2$s the scenario name; for example, host "WEB_URL_42" and name
	 * "home" give "{WEB_URL_42:web.test.fail[home].last()}>0", which is true when the latest run
	 * reports a failed step.
	 */
	private final static String triggerExpressionFormat = "{%1$s:web.test.fail[%2$s].last()}>0";
	/**
	 * Passed to createTrigger as the description text of every trigger this class creates.
	 */
	private final static String triggerDescription = "地址不可访问";
	private Zabbix zabbix;
	private WebScenarioDao webScenarioDao;
	private AlarmInfoMapper alarmInfoMapper;
	private CapabilitiesComponent capabilitiesComponent;
	private OperationControlMisComponent operationControlMisComponent;
	private MonitoringComponent monitoringComponent;

	/**
	 * Timeout value given to the single step of each new scenario; it defaults to 15.
	 */
	private int checkUrlTimeOut = 15;

	/**
	 * Zero or negative values are ignored, so the previous timeout stays in effect.
	 */
	public void setCheckUrlTimeOut(int checkUrlTimeOut) {
		if (checkUrlTimeOut > 0) {
			this.checkUrlTimeOut = checkUrlTimeOut;
		}
	}

	public void setZabbix(Zabbix zabbix) {
		this.zabbix = zabbix;
	}

	public void setWebScenarioDao(WebScenarioDao webScenarioDao) {
		this.webScenarioDao = webScenarioDao;
	}

	public void setCapabilitiesComponent(CapabilitiesComponent capabilitiesComponent) {
		this.capabilitiesComponent = capabilitiesComponent;
	}

	public void setOperationControlMisComponent(OperationControlMisComponent value) {
		operationControlMisComponent = value;
	}
	
	
	public void setMonitoringComponent(MonitoringComponent monitoringComponent) {
		this.monitoringComponent = monitoringComponent;
	}

	public void setAlarmInfoMapper(AlarmInfoMapper alarmInfoMapper) {
		this.alarmInfoMapper = alarmInfoMapper;
	}

	@Override
	public MethodResult addWebScenarioMonitor(WebScenarioInfo scenarioInfo, UserId userId) throws IOException {
		MethodResult result = new MethodResult();
		QueryRequestByUser user = new QueryRequestByUser();
		user.pageSize = -1;
		List<WebScenarioInfo> allWebScenarioInfo = webScenarioDao.getAllWebScenarioInfo(user);
		Map<?, ?> licLimit = capabilitiesComponent.getLicLimit();
		// A URLNum of -1 means no limit. Otherwise the add is refused once the count reaches the
		// limit; with a limit of 10 and 10 stored scenarios, the add fails. If the map has no
		// URLNum entry, unboxing the null throws a NullPointerException.
		if (((Integer) licLimit.get("URLNum")) != -1 && allWebScenarioInfo.size() >= ((Integer) licLimit.get("URLNum"))) {
			result.isSucceed = false;
			result.msg = messageConveyor.format(MonitorMisi18nResource.LICENSE_LIMIT_ADD, "URL",
					Integer.valueOf(2));
			return result;
		}
		// An id of 0 marks a new monitor and gets a generated id. Edit passes the existing id, so
		// the host name and the stored id stay the same across an edit.
		scenarioInfo.id = scenarioInfo.id == 0 ? IdGenerator.next() : scenarioInfo.id;
		// For id 42 this gives "WEB_URL_42". The trigger expression below uses the same string, so
		// the two must stay in step.
		String hostName = "WEB_URL_" + scenarioInfo.id;
		// 创建主机
		List<ZabbixHostInterface> list = Lists.newArrayList();
		// Each host gets a single agent interface on the loopback address at port 10050.
		ZabbixHostInterface zhi = new ZabbixHostInterface();
		zhi.setIp("127.0.0.1");
		zhi.setPort("10050");
		zhi.setType(ZabbixHostInterfaceType.AGENT);
		list.add(zhi);
		// The host group is looked up by its name and is the only group the new host joins.
		ZabbixHostGroup hostGroup = zabbix.getHostGroup("imanager group");
		String hostId = zabbix.createHost(hostName, list, Lists.newArrayList(new ZabbixHostGroup[] { hostGroup }),
				null, null, null);
		// The host id is stored on the record because deleteWebScenario later reads it to remove
		// the host.
		scenarioInfo.hostid = hostId;
		// 创建网站
		ZabbixWebScenarioInfo webScenario = new ZabbixWebScenarioInfo();
		// The scenario and its single step both use the monitor's name. updateStatus builds its
		// item keys on this, as in "web.test.rspcode[name,name]".
		webScenario.name = scenarioInfo.name;
		webScenario.hostid = hostId;
		ZabbixWebScenarioStepInfo step = new ZabbixWebScenarioStepInfo();
		step.name = scenarioInfo.name;
		step.url = scenarioInfo.url;
		step.status_codes = scenarioInfo.statusCode;
		step.timeout = checkUrlTimeOut;
		webScenario.addStep(step);
		// The trigger expression refers to the web.test.fail item of this scenario, so the
		// scenario is created before the trigger.
		zabbix.createWebScenario(webScenario);

		// 创建触发器
		scenarioInfo.triggerid = zabbix.createTrigger(
				String.format(triggerExpressionFormat, hostName, scenarioInfo.name), ZabbixTriggerPriority.NotClassified,
				ZabbixStatus.ENABLE, triggerDescription);
		// The record is persisted only after the Zabbix calls return, so it already carries hostid
		// and triggerid. A thrown IOException earlier means no local rows are written.
		webScenarioDao.insertWebScenario(scenarioInfo);
		operationControlMisComponent.insert(userId.value, scenarioInfo.id, 1L);
		// 添加该网站与用户的管理
		webScenarioDao.insertUserWebScenario(userId.value, scenarioInfo.id);
		// The alarm-info row is created with only triggerid set; deleteWebScenario removes it by
		// the same trigger id.
		AlarmInfo alarmInfo = new AlarmInfo();
		alarmInfo.triggerid = scenarioInfo.triggerid;
		alarmInfoMapper.insertAlarmInfo(alarmInfo);
		result.isSucceed = true;
		return result;
	}

	/**
	 * The delete runs first, so the scenario being edited no longer counts toward the license
	 * limit when addWebScenarioMonitor re-creates it with the same nonzero id. The result of the
	 * add is returned.
	 */
	@Override
	public MethodResult editWebScenarioMonitor(WebScenarioInfo scenarioInfo, UserId userId) throws IOException {
		MethodResult result = new MethodResult();
		deleteWebScenario(new String[] { String.valueOf(scenarioInfo.id) });
		result = addWebScenarioMonitor(scenarioInfo, userId);
		return result;
	}

	/**
	 * The total is the size of the returned list, not a separate count query. Every entry's status
	 * is refreshed from Zabbix.
	 */
	@Override
	public Page<WebScenarioInfo> getAllWebScenario(QueryRequestByUser request) throws IOException {
		Page<WebScenarioInfo> page = new Page<WebScenarioInfo>();
		List<WebScenarioInfo> allWebScenarioInfo = webScenarioDao.getAllWebScenarioInfo(request);
		updateStatus(allWebScenarioInfo);
		page.setList(allWebScenarioInfo);
		page.setTotal(allWebScenarioInfo.size());
		return page;
	}

	@Override
	public WebScenarioInfo getWebScenarioInfoById(String id) {
		return webScenarioDao.getWebScenarioInfoById(id);
	}

	/**
	 * Records are loaded before anything is removed, because hostid and triggerid exist only in
	 * those rows. If no ids match, the lists are empty: deleteHost still gets an empty array, and
	 * the alarm-info delete is skipped.
	 */
	@Override
	public void deleteWebScenario(String[] ids) throws IOException {
		List<WebScenarioInfo> webScenarioInfoByIds = webScenarioDao.getWebScenarioInfoByIds(ids);
		// 删除主机
		List<String> hostIds = webScenarioInfoByIds.stream().map(info -> info.hostid).collect(Collectors.toList());
		List<String> triggerIds = webScenarioInfoByIds.stream().map(info -> info.triggerid)
				.collect(Collectors.toList());
		zabbix.deleteHost(hostIds.toArray(new String[0]));
		if (CollectionUtils.isNotEmpty(triggerIds)) {
			alarmInfoMapper.deleteAlarmInfos(triggerIds.stream().toArray(String[]::new));
		}
		// 删除数据库相关数据

		webScenarioDao.deleteUsersWebScenario(ids);
		// User links are deleted before the scenario rows themselves.
		webScenarioDao.deleteWebScenario(ids);

		// Each id must parse as a long. A non-numeric id throws NumberFormatException here, after
		// the Zabbix and database deletions have already run.
		long[] ls = new long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ls[i] = Long.valueOf(ids[i]);
		}
		operationControlMisComponent.targetRemoved(ls);
	}

	/**
	 * The DAO selects the matching ids, and the records are then loaded with isReadyOnly true, so
	 * their status is filled.
	 */
	@Override
	public Page<WebScenarioInfo> getWebScenario(QueryRequestByUser request) throws IOException {
		Page<WebScenarioInfo> page = new Page<WebScenarioInfo>();
		List<String> selectWebScenarioIds = webScenarioDao.selectWebScenarioIds(request);
		List<WebScenarioInfo> ips = this.getWebScenarioInfoByIds(selectWebScenarioIds.toArray(new String[0]), true);
		page.setList(ips);
		page.setTotal(ips.size());
		return page;
	}

	/**
	 * With isReadyOnly true, status is computed from Zabbix. With false, the DAO records are
	 * returned as stored, without Zabbix calls.
	 */
	@Override
	public List<WebScenarioInfo> getWebScenarioInfoByIds(String[] ids, boolean isReadyOnly) throws IOException {
		List<WebScenarioInfo> webScenarioList = webScenarioDao.getWebScenarioInfoByIds(ids);
		if (isReadyOnly) {
			updateStatus(webScenarioList);
		}
		return webScenarioList;
	}

	/**
	 * Makes one Zabbix call for the problem triggers of the whole list, then two item lookups for
	 * each entry. If both latest values are "0", the status is UNKNOWN; otherwise a trigger in the
	 * problem list gives OFFLINE, and anything else gives ONLINE.
	 */
	private void updateStatus(List<WebScenarioInfo> list) throws IOException {
		List<String> triggerIds = list.stream().map(info -> info.triggerid).collect(Collectors.toList());
		List<ZabbixTrigger> triggers = zabbix.getProblemTriggers(triggerIds.stream().toArray(String[]::new));
		List<String> problemTriggerIds = triggers.stream().map(trigger -> trigger.getTriggerid())
				.collect(Collectors.toList());
		list.stream().forEach(info -> {
			String pingProblemValue = null;
			String existProblemValue = null;
			// For a scenario named "home" the keys are "web.test.rspcode[home,home]" and
			// "web.test.error[home]", matching the scenario and step that were both named after
			// the monitor.
			String pingProblemKey = "web.test.rspcode[" + info.name + "," + info.name + "]";
			String existProblemKey = "web.test.error[" + info.name + "]";
			// 获取最新值
			try {
				existProblemValue = monitoringComponent.getItemLastValueByKey(info.hostid, existProblemKey);
				pingProblemValue = monitoringComponent.getItemLastValueByKey(info.hostid, pingProblemKey);
			} catch (IOException e) {
				// On a lookup failure both values become "error", so UNKNOWN is skipped and the
				// trigger check decides. A null or empty value also skips UNKNOWN.
				existProblemValue = "error";
				pingProblemValue = "error";
			}
			if (StringUtils.isNotEmpty(pingProblemValue) && StringUtils.isNotEmpty(existProblemValue) && pingProblemValue.equals("0") && existProblemValue.equals("0")) {
				info.status = WebScenarioStatus.UNKNOWN;
			} else if (problemTriggerIds.contains(info.triggerid)) {
				info.status = WebScenarioStatus.OFFLINE;
			} else {
				info.status = WebScenarioStatus.ONLINE;
			}
		});
	}

}
