/*
 * Renders a virtual-server nginx configuration from a FreeMarker template, uploads it through an
 * agent client, reloads nginx and turns any new error-log line that matches a configured pattern
 * into an exception. The error check takes the log's line count before the reload and scans only
 * the lines after it. The class also manages threshold monitoring for nginx locations: the DAO
 * stores the enabled state and Monitor holds the live group monitor. Enabling a location adds a
 * monitor only when its node UUIDs do not overlap those of the other locations. Node UUIDs are
 * found by mapping location ids to product ids, product ids to node ids, and node ids to nodes.
 */
package com.torrerio.imanager.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrerio.common.base.UTF8;
import com.torrerio.icloud.api.Monitor;
import com.torrerio.icloud.api.NginxAgent;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.commontypes.MonitorEntity;
import com.torrerio.icloud.commontypes.NginxVirtualServerConfig;
import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.imanager.api.NginxAgentClient;
import com.torrerio.imanager.commontypes.NginxLocationInfo;
import com.torrerio.imanager.dao.AppNodeDao;
import com.torrerio.imanager.dao.NginxLocationDao;
import com.torrerio.imanager.dao.NginxServerDao;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class NginxAgentImpl implements NginxAgent {

	/**
	 * Agent client used for the upload and the shell commands; it is disposed at the end of every
	 * configuration apply.
	 */
	private NginxAgentClient nginxAgentClient;
	private Template template;
	/**
	 * nginx配置文件地址
	 */
	private String confPath = "";
	/**
	 * Appended to the config id to form the uploaded file name.
	 */
	private String confSuffix = ".conf";

	/**
	 * 获取错误日志行数
	 */
	private String lineCountCommand = " wc -l /var/log/nginx/error.log";
	/**
	 * Optional; when null the line-count step returns 0 without running any command. When set, it
	 * must contain a named group called lineCountGroupName that captures the count from the wc
	 * output.
	 */
	private Pattern lineCountPattern;
	private String lineCountGroupName;

	// 重新加载nginx服务
	private String reloadCommand = "/nginx -s reload";
	// 获取错误日志行内容
	private String errorLogTailCommand = "sed -n '{startline},$p' ./nginx/error.log";
	/**
	 * Optional; when null no error search is done, and applying a config never fails because of
	 * log content.
	 */
	private Pattern errorPattern;
	private NginxServerDao nginxServerDao;
	private NginxLocationDao nginxLocationDao;
	private Monitor monitor;
	private Node node;
	private AppNodeDao appNodeDao;

	public void setNginxServerDao(NginxServerDao nginxServerDao) {
		this.nginxServerDao = nginxServerDao;
	}

	public void setNginxLocationDao(NginxLocationDao nginxLocationDao) {
		this.nginxLocationDao = nginxLocationDao;
	}

	public void setMonitor(Monitor monitor) {
		this.monitor = monitor;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public void setAppNodeDao(AppNodeDao appNodeDao) {
		this.appNodeDao = appNodeDao;
	}

	public NginxAgentImpl() {
	}

	/**
	 * Prefixes the reload command with the nginx path, e.g. nginxPath "/usr/sbin" gives
	 * "/usr/sbin/nginx -s reload". The no-arg constructor leaves confPath empty, so uploads then
	 * go to "/<id>.conf".
	 */
	public NginxAgentImpl(String nginxPath, String confPath) {
		this.reloadCommand = nginxPath + reloadCommand;
		this.confPath = confPath;
	}

	public void writeVirtualServerConfig(NginxVirtualServerConfig config) throws Exception {
		applyVirtualServerConfig(config);
	}

	/**
	 * Requires the template and the client to be set. The config is converted by fastjson and
	 * rendered under the key "config", so the template reads its fields through that name.
	 */
	private void applyVirtualServerConfig(NginxVirtualServerConfig config) throws TemplateException, IOException {
		CharArrayWriter writer = new CharArrayWriter();
		Map map = Maps.newHashMap();
		map.put("config", JSON.toJSON(config));
		template.process(map, writer);
		String content = writer.toString();
		writer.close();

		String errorMessage;
		try (InputStream stream = new ByteArrayInputStream(UTF8.toByeArray(content))) {
			nginxAgentClient.upload(stream, confPath + '/' + config.id + confSuffix);
			long errorLine = getErrorLogLineCount(nginxAgentClient);
			nginxAgentClient.execute(reloadCommand);
			errorMessage = findErrorAfterLine(nginxAgentClient, errorLine + 1);
		} finally {
			// The client is disposed even when the upload, the reload or the log reading throws,
			// and the exception then propagates after cleanup.
			if (nginxAgentClient != null) {
				nginxAgentClient.dispose();
			}
		}

		// The error is raised only after the client is disposed; a blank or missing match counts
		// as success.
		if (!StringUtils.isBlank(errorMessage)) {
			throw new IllegalStateException(errorMessage);
		}
	}

	/**
	 * Substitutes startLine into the sed command, e.g. 121 gives sed -n '121,$p', which prints
	 * from that line to the end. Returns the first substring that matches errorPattern, or an
	 * empty string.
	 */
	private String findErrorAfterLine(NginxAgentClient client, long startLine) throws IOException {
		if (errorPattern == null) {
			return "";
		}

		String output = client.execute(StringUtils.replace(errorLogTailCommand, "{startline}", String.valueOf(startLine)));
		Matcher matcher = errorPattern.matcher(output);
		if (matcher.find()) {
			return matcher.group();
		} else {
			return "";
		}
	}

	/**
	 * Runs the wc command and parses the named group as a long. checkArgument throws
	 * IllegalArgumentException if the output does not match, and parseLong throws if the group is
	 * not numeric. With output "120 /var/log/nginx/error.log" and a group that captures the
	 * digits, the result is 120.
	 */
	private long getErrorLogLineCount(NginxAgentClient client) throws IOException {
		if (lineCountPattern == null) {
			return 0;
		}

		String output = client.execute(lineCountCommand);
		Matcher matcher = lineCountPattern.matcher(output);
		Preconditions.checkArgument(matcher.find());
		return Long.parseLong(matcher.group(lineCountGroupName));
	}

	public void setClient(NginxAgentClient client) {
		this.nginxAgentClient = client;
	}

	public void setTemplate(Template value) {
		this.template = value;
	}

	@Override
	public boolean updateThreshold(String id, ThresholdEntity entity) {
		// Rejects a range whose max is below its min; equal values are accepted. The Monitor is
		// changed only after the DAO reports success, so a failed write leaves the live monitor
		// untouched.
		if (entity.maxUsage < entity.minUsage) {
			return false;
		}
		boolean update = nginxLocationDao.updateThreshold(id, entity);
		if (update) {
			monitor.updateGeneralGroupThreshold(id, entity);
		}
		return update;
	}

	@Override
	public boolean disableThreshold(String id) {
		// The live group monitor is removed only when the DAO disable succeeds.
		boolean disable = nginxLocationDao.disableThreshold(id);
		if (disable) {
			monitor.removeGeneralGroupHistoricalMonitor(id);
		}
		return disable;
	}

	@Override
	public boolean enableThreshold(String id) {
		int index = 0;
		// The return value reflects only the DAO enable; a conflict found later marks the location
		// conflicted but the method still returns true.
		boolean enable = nginxLocationDao.enableThreshold(id);
		if (enable) {
			// 移除该监控页的历史监控
			monitor.removeGeneralGroupHistoricalMonitor(id);
			// All locations are loaded and every id except this one is copied into an array sized
			// one less than the list, which assumes this location appears exactly once in it.
			List<NginxLocationInfo> infos = nginxLocationDao.getLocationInfo(null, null);
			// 获取其他nginx监控页的id
			String[] locationIds = new String[infos.size() - 1];
			for (int i = 0; i < infos.size(); i++) {
				String locationId = String.valueOf((infos.get(i)).id);
				if (!id.equals(locationId)) {
					locationIds[index] = locationId;
					index++;
				}
			}
			// With no other locations there is nothing to conflict with, so the monitor is added
			// directly.
			if (locationIds.length > 0) {
				// 查看其他nginx监控页的设备是否与本监控页的设备冲突
				enableIfNoConflict(id, getNodeUuidsByProductIds(locationIds));
			} else {
				// 添加新的设备监控
				addGroupHistoricalMonitor(id);
			}
		}

		return enable;
	}

	/**
	 * 获取监控页对应设备的uuid
	 */
	private String[] getNodeUuidsByProductId(String locationId) {
		// Looks up the product ids for this one location, maps each to a node id and then to that
		// node's uuid, and skips empty node ids; the set drops duplicates when several products
		// share a node.
		List<String> productIds = nginxServerDao.getProductIds(new String[] { locationId });
		Set<String> nodeIds = Sets.newHashSet();
		for (int i = 0; i < productIds.size(); i++) {
			String nodeId = appNodeDao.getNodeId(productIds.get(i));
			if (StringUtils.isNotEmpty(nodeId)) {
				nodeIds.add(node.getNodeById(null, nodeId).uuid);
			}
		}
		return nodeIds.toArray(new String[nodeIds.size()]);
	}

	private void addGroupHistoricalMonitor(String id) {
		// Uses the threshold of the first location info returned for this id, so at least one must
		// exist or get(0) throws.
		List<NginxLocationInfo> nginxLocationInfos = nginxLocationDao.getLocationInfo(id, null);
		MonitorEntity monitorEntity = new MonitorEntity();
		monitorEntity.id = id;
		monitorEntity.uuids = getNodeUuidsByProductId(id);
		ThresholdEntity entity = nginxLocationInfos.get(0).thresholdEntity;
		monitor.addGeneralGroupHistoricalMonitor(monitorEntity, entity);
	}

	private Set<String> getNodeUuidsByProductIds(String[] locationId) {
		// Does the same mapping as the single-location lookup but for many locations at once, and
		// returns the set itself so it can be compared with containsAny.
		List<String> productIds = nginxServerDao.getProductIds(locationId);
		Set<String> nodeIds = new HashSet<>();
		for (int i = 0; i < productIds.size(); i++) {
			String nodeId = appNodeDao.getNodeId(productIds.get(i));
			if (StringUtils.isNotEmpty(nodeId)) {
				nodeIds.add(node.getNodeById(null, nodeId).uuid);
			}
		}
		return nodeIds;
	}

	/**
	 * @description 判断设备是否与其他监控页冲突, 有冲突则标记冲突, 无冲突则添加监控
	 */
	private boolean enableIfNoConflict(String id, Set<String> uuids) {
		int index = 0;
		// On overlap the DAO marks the location as conflicted and no monitor is added.
		if (hasConflict(id, uuids)) {
			nginxLocationDao.conflictThreshold(id);
			return false;
		} else {
			addGroupHistoricalMonitor(id);
			return true;
		}
	}

	/**
	 * @description 判断设备是否存在于其他监控页中
	 */
	private boolean hasConflict(String id, Set<String> uuids) {
		// True when at least one node uuid of this location also belongs to another location, e.g.
		// {u1, u2} against {u2} is a conflict.
		return CollectionUtils.containsAny(uuids, getNodeUuidsByProductIds(new String[] { id }));
	}
}
