package com.torrerio.imanager.monitor.web.scenario;

import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.commontypes.WebScenarioInfo;
import com.torrerio.imanager.security.core.UserId;

import java.io.IOException;
import java.util.List;

/**
 * Manages monitored web addresses. In the implementation each one is a Zabbix host, web scenario
 * and trigger, plus local rows. Ids travel as strings that must parse as longs on delete.
 * isReadyOnly true also fills in each entry's status.
 */
public interface WebScenarioMonitorComponent {

	/**
	 * 添加网站监控
	 * 
	 * @param scenarioInfo
	 * @param userId
	 * @return
	 * @throws IOException 
	 */
	MethodResult addWebScenarioMonitor(WebScenarioInfo scenarioInfo, UserId userId) throws IOException;

    /**
     * 获取所有网站的信息
     * @param request
     * @return
     * @throws IOException
     */
	Page<WebScenarioInfo> getAllWebScenario(QueryRequestByUser request) throws IOException;

	/**
	 * 根据id，删除监控的网站
	 * @param ids
	 * @throws IOException 
	 */
	void deleteWebScenario(String[] ids) throws IOException;
	
	/**
	 * 编辑网站
	 * @param scenarioInfo
	 * @param userId
	 * @return
	 * @throws IOException
	 */
	MethodResult editWebScenarioMonitor(WebScenarioInfo scenarioInfo, UserId userId) throws IOException;

	/**
	 * 获取用户下所有网站的信息
	 * @param request
	 * @return
	 * @throws IOException
	 */
	Page<WebScenarioInfo> getWebScenario(QueryRequestByUser request) throws IOException;

	/**
	 * 获取网站的基本信息
	 * @param id
	 * @return
	 */
	WebScenarioInfo getWebScenarioInfoById(String id);
	
	/**
	 * 获取多个网站的信息
	 * @param ids
	 * @param isReadyOnly 为true的时候，表示查询网站详细信息的接口；为false为网络拓扑，其中只是包含最主要的信息
	 * @return
	 * @throws IOException 
	 */
	List<WebScenarioInfo> getWebScenarioInfoByIds(String[] ids, boolean isReadyOnly) throws IOException;
}
