/*
 * Checks an Elasticsearch server by sending a GET to the configured address and passing only on
 * status 200. Any other status throws with the response body, so the inherited retry loop logs and
 * retries it. There is no client setter, so the client is always built here on the first attempt
 * and reused afterwards.
 */
package com.torrerio.imanager.start.validation;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 检查Elastic search状态
 *
 */
public class ElasticSearchValidator extends AbstractValidator {
    private String displayName = "elastic search server";
    private CloseableHttpClient client;
    private String address;

    public void setAddress(final String address) {
        this.address = address;
    }

    @Override
    public boolean process() throws IOException {
        if (client == null)
            client = HttpClients.custom().build();
        // The address must be an absolute URI; bad syntax makes HttpGet throw
        // IllegalArgumentException, which the retry loop treats as a failed attempt.
        HttpGet request = new HttpGet(address);
        HttpResponse response = client.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        try {
            if (statusCode != HttpStatus.SC_OK)
                throw new IllegalArgumentException(getName() + " validate error: " + EntityUtils.toString(entity));
            return true;
        } finally {
            EntityUtils.consumeQuietly(entity);
        }
    }

    @Override
    public String getName(){
        return displayName+"("+getIPAndPort(address)+")";
    }
}
