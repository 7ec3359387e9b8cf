/*
 * Checks a Zabbix server through its JSON-RPC API by posting an apiinfo.version call to the
 * configured address. It passes only when the reply's result field is a dotted numeric version;
 * anything else throws with the raw reply, which the inherited retry loop logs and retries. The
 * client can be injected, or one is built on the first attempt and reused.
 */
package com.torrerio.imanager.start.validation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 检查Zabbix状态
 *
 */
public class ZabbixValidator extends AbstractValidator {
    private String displayName = "zabbix server";
    private String address;
    private CloseableHttpClient client;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setClient(CloseableHttpClient client) {
        this.client = client;
    }

    @Override
    public boolean process() throws IOException {
        if (client == null)
            client = HttpClients.custom().build();
        // Produces the body {"jsonrpc":"2.0","method":"apiinfo.version","params":[],"id":1};
        // apiinfo.version needs no auth token, so no login step comes first.
        Map<String, Object> map = Maps.newHashMap();
        map.put("jsonrpc", "2.0");
        map.put("method", "apiinfo.version");
        map.put("params", ArrayUtils.EMPTY_OBJECT_ARRAY);
        map.put("id", 1);
        HttpUriRequest request = RequestBuilder.post()
                .setUri(address)
                .addHeader("Content-Type", "application/json")
                .setEntity(new StringEntity(JSON.toJSONString(map), Charset.forName("UTF-8")))
                .build();
        CloseableHttpResponse response = client.execute(request);

        HttpEntity entity = response.getEntity();
        try {
            // The reply is judged only by its content, never by HTTP status:
            // {"jsonrpc":"2.0","result":"4.0.3","id":1} passes, while a bare "4" fails because the
            // pattern needs at least one dot.
            String result = EntityUtils.toString(entity);
            JSONObject object = JSON.parseObject(result);
            String version = object.getString("result");
            // The pattern is anchored at both ends, so text around the version, as in
            // "4.0.3-beta", also fails.
            Matcher matcher = Pattern.compile("^(\\d+\\.)+\\d+$").matcher(version);
            if (!matcher.find())
                throw new IllegalArgumentException(getName() + " validate error: "+result);
            return true;
        } finally {
            EntityUtils.consumeQuietly(entity);
        }
    }

    @Override
    public String getName() {
        return displayName + "(" + getIPAndPort(address) + ")";
    }
}
