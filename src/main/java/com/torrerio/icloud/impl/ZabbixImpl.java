/*
 * Holds the monitoring server's connection setting and derives its host and path from the
 * setting's URI. updateZabbixConfig first tries a JSON-RPC user.login with the new user and
 * password. It stores a copy of the new setting only when the answer carries a string result, so a
 * failed login keeps the old setting. The field is volatile so readers on other threads see a
 * replacement.
 */
package com.torrerio.icloud.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.icloud.api.Zabbix;
import com.torrerio.icloud.commontypes.ZabbixConfig;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Zabbix server of the iCloud side: its address and API path come from its connection setting, which
 * {@link #updateZabbixConfig(ZabbixConfig)} replaces with one that logs in.
 */
public class ZabbixImpl implements Zabbix {

	private static final Logger logger = LoggerFactory.getLogger(ZabbixImpl.class);

	private HttpClient httpClient;
	private volatile ZabbixConfig config;

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public void setConfig(ZabbixConfig config) {
		this.config = config == null ? null : config.clone();
	}

	@Override
	public String getServerIP() {
		URI uri = serverUri(config);
		// A missing, blank, unparsable or host-less URI gives null here and an empty string from
		// getServerPath.
		return uri == null ? null : uri.getHost();
	}

	@Override
	public String getServerPath() {
		URI uri = serverUri(config);
		return uri == null ? "" : StringUtils.defaultString(uri.getRawPath());
	}

	/**
	 * @return true when the user of the setting logs in to the Zabbix API of the setting, which is then used
	 */
	@Override
	public boolean updateZabbixConfig(ZabbixConfig newConfig) {
		if (newConfig == null || serverUri(newConfig) == null) {
			return false;
		}
		JSONObject request = new JSONObject();
		request.put("jsonrpc", "2.0");
		request.put("method", "user.login");
		JSONObject params = new JSONObject();
		params.put("user", newConfig.getUserName());
		params.put("password", newConfig.getPassword());
		request.put("params", params);
		request.put("id", 1);
		HttpPost post = new HttpPost(newConfig.getServerUri());
		post.setEntity(new StringEntity(request.toJSONString(), ContentType.APPLICATION_JSON));
		try {
			HttpResponse response = httpClient.execute(post);
			String body = response.getEntity() == null ? ""
					: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			// Only a status 200 body is parsed. A string result counts as a successful login; an
			// error object or a non-200 status is refused and logged.
			JSONObject answer = response.getStatusLine().getStatusCode() == 200 ? JSON.parseObject(body) : null;
			if (answer == null || !(answer.get("result") instanceof String)) {
				logger.info("Zabbix {} refused the login of {}: {}", newConfig.getServerUri(), newConfig.getUserName(),
						body);
				return false;
			}
		} catch (IOException | RuntimeException e) {
			logger.info("cannot log in to Zabbix {}: {}", newConfig.getServerUri(), e.toString());
			return false;
		} finally {
			// Releases the connection on every path, including the early returns.
			post.releaseConnection();
		}
		// The clone is stored after the try, so this line is reached only when the login
		// succeeded.
		this.config = newConfig.clone();
		return true;
	}

	private static URI serverUri(ZabbixConfig config) {
		if (config == null || StringUtils.isBlank(config.getServerUri())) {
			return null;
		}
		try {
			URI uri = URI.create(config.getServerUri().trim());
			return uri.getHost() == null ? null : uri;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
