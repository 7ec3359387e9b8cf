/*
 * Checks a docker-compose UI endpoint by sending one GET to the configured address and passing
 * only when the reply status is 200. A non-200 reply throws with the response body in the message,
 * which the inherited retry loop in validate records before retrying. The HTTP client can be
 * injected; otherwise one is built on the first attempt and kept for later ones.
 */
package com.torrerio.imanager.start.validation;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * docker-compose UI 异常验证
 *
 */
public class ComposeUIValidator extends AbstractValidator {
    private String displayName = "docker compose ui";
    private String address;
    private CloseableHttpClient client;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setClient(CloseableHttpClient client) {
        this.client = client;
    }

    @Override
    public String getName() {
        return displayName + "(" + getIPAndPort(address) + ")";
    }

    @Override
    public boolean process() throws IOException {
        // The lazily built client stays in the field, so every retry reuses it.
        if (client == null)
            client = HttpClients.custom().build();

        HttpUriRequest request = RequestBuilder.get()
                .setUri(address)
                .addHeader("Content-Type", "application/json")
                .build();

        CloseableHttpResponse response = client.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        try {
            // The body is read into the exception message before the finally block consumes the
            // entity.
            if (statusCode != HttpStatus.SC_OK) {
                throw new IllegalArgumentException(getName() + " validate error: " + EntityUtils.toString(entity));
            }
            return true;
        } finally {
            EntityUtils.consumeQuietly(entity);
        }
    }
}
