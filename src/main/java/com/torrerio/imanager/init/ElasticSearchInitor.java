/*
 * Makes sure an Elasticsearch resource exists at the configured address. It sends a GET; a 200
 * needs nothing more, and a 404 leads to a PUT of the configured JSON body to create it. The
 * address and the body must be set before init, while the client builder falls back to a default.
 * Failures are logged and never thrown, so startup carries on without the resource.
 */
package com.torrerio.imanager.init;

import com.google.common.base.Charsets;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchInitor {
	private static Logger logger = LoggerFactory.getLogger(ElasticSearchInitor.class);
	private String address;
	private String putEntity;
	private HttpClientBuilder httpClientBuilder;

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPutEntity(String putEntity) {
		this.putEntity = putEntity;
	}

	public void setHttpClientBuilder(HttpClientBuilder httpClientBuilder) {
		this.httpClientBuilder = httpClientBuilder;
	}

	public void init() {
		// No injected builder means a default HttpClients.custom() builder is used.
		if (httpClientBuilder == null) {
			httpClientBuilder = HttpClients.custom();
		}
		// Try-with-resources closes the client after the GET and the optional PUT.
		try (CloseableHttpClient client = httpClientBuilder.build()) {
			logger.debug("GET {}.", address);
			HttpResponse headResponse = client.execute(new HttpGet(address));
			switch (headResponse.getStatusLine().getStatusCode()) {
				case 200:
					logger.info("{} exists.", address);
					break;
				case 404:
					logger.info("{} does not exist.executing PUT", address);
					HttpPut putRequest = new HttpPut(address);
					putRequest.setEntity(new StringEntity(putEntity, ContentType.APPLICATION_JSON));
					HttpResponse putResponse = client.execute(putRequest);
					// Only 200 counts as success; any other code logs the response body as an
					// error.
					if (putResponse.getStatusLine().getStatusCode() == 200) {
						logger.info("PUT OK.");
					} else {
						String entityString = EntityUtils.toString(putResponse.getEntity(), Charsets.UTF_8);
						logger.error("PUT {}, response:{}.", address, entityString);
					}
					break;

				default:
					logger.error("HEAD {},unexpected response code {}.", address,
							headResponse.getStatusLine().getStatusCode());
					break;
			}
		} catch (IOException e) {
			// An IOException from either request or from closing the client is only logged, which
			// leaves init without a way to report failure.
			logger.warn(e.getMessage());
		}

	}
}
