/*
 * Sends each request as a UTF-8 JSON POST to the given server URI through the injected Apache
 * HttpClient and returns the response body as a string. The client and authentication come from
 * setters and are shared by every call.
 */
package com.torrerio.imanager.zabbix.impl;

import com.torrerio.imanager.commontypes.ZabbixAuthentication;
import com.torrerio.imanager.commontypes.ZabbixRequest;
import com.torrerio.imanager.zabbix.ZabbixRequestExecutor;
import com.torrerio.imanager.zabbix.fastjson.ZabbixJSON;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class ZabbixRequestExecutorImpl implements ZabbixRequestExecutor {
	private CloseableHttpClient httpClient;
	private ZabbixAuthentication authentication;
	
	public void setClient(CloseableHttpClient client) {
		this.httpClient = client;
	}
	
	public void setAuth(ZabbixAuthentication auth) {
		this.authentication = auth;
	}
	
	@Override
	public String execute(String serverUri, ZabbixRequest<?> request) throws IOException {
		// Every method except user.login, compared case-insensitively, gets the stored
		// authentication attached, since login is the call that produces it.
		if(!"user.login".equalsIgnoreCase(request.getMethod())) {
			request.auth(authentication);
		}
		HttpUriRequest req = RequestBuilder.post().setUri(serverUri)
		.addHeader("Content-Type", "application/json")
		.setEntity(new StringEntity(ZabbixJSON.toJSONString(request), Charset.forName("UTF-8")))
		.build();
		
		HttpEntity entity = httpClient.execute(req).getEntity();
		try {
			return EntityUtils.toString(entity);
		}finally {
			// consumeQuietly drains and closes the entity stream even when reading the body fails.
			EntityUtils.consumeQuietly(entity);
		}
	}

}
