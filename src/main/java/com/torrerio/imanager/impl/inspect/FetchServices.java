/*
 * Downloads a services.json list from a given base address and turns it into WebScenarioInfo
 * entries. getWebScenarioInfos builds the URL and executeRequest runs it on the HTTP client, which
 * setClient must supply first. A blank address, a non-200 reply or any failure yields an empty
 * list instead of an exception.
 */
package com.torrerio.imanager.impl.inspect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.torrerio.imanager.commontypes.WebScenarioInfo;

import java.util.List;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抓取服务
 */
public class FetchServices {

	private static Logger logger = LoggerFactory.getLogger(FetchServices.class);
	private static final String SUCCESS_STATUS = "200";
	private static final TypeReference<List<WebScenarioInfo>> SCENARIO_LIST_TYPE = new TypeReference<List<WebScenarioInfo>>() {
	};
	private CloseableHttpClient httpClient;

	public void setClient(CloseableHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public List<WebScenarioInfo> getWebScenarioInfos(String address) {
		if (StringUtils.isBlank(address)) {
			return Lists.newArrayList();
		}
		// A trailing slash is added only when it is absent, so a base of "svc/app" becomes
		// "svc/app/services.json".
		String servicesJsonUrl = address;
		if (!StringUtils.endsWith(servicesJsonUrl, "/")) {
			servicesJsonUrl = servicesJsonUrl + "/";
		}
		servicesJsonUrl = servicesJsonUrl + "services.json";

		HttpGet get = new HttpGet(servicesJsonUrl);

		return executeRequest(get);
	}

	private List<WebScenarioInfo> executeRequest(HttpRequestBase request) {
		HttpResponse response = null;
		HttpEntity entity = null;
		try {
			response = httpClient.execute(request);
			entity = response.getEntity();
			if (200 == response.getStatusLine().getStatusCode()) {
				List<WebScenarioInfo> list = JSON
						.parseObject(EntityUtils.toString(entity), SCENARIO_LIST_TYPE);
				// Every parsed entry is given status "200", and URLs ending in datacatalog/rest
				// get ".xml" appended.
				list.forEach(item -> {
					item.statusCode = SUCCESS_STATUS;
					if (StringUtils.endsWith(item.url, "datacatalog/rest")) {
						item.url += ".xml";
					}
				});
				return list;
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		} finally {
			// Runs on every path, so the entity is drained and the response closed even after a
			// parse error or a non-200 status.
			EntityUtils.consumeQuietly(entity);
			HttpClientUtils.closeQuietly(response);
		}

		return Lists.newArrayList();
	}
}
