package com.torrerio.imanager.it;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * What the monitoring tests share: registering services, the Zabbix stand-in's test hooks (stubs/zabbix_server.py),
 * the mail sink's messages (stubs/mail_sink.py), and dropping the test data of an earlier run. Test data is named
 * "it-..." (services, alarms, URL monitors), contacts are "...@it.test", the monitored database is the local MariaDB.
 */
public class Monitoring {

    /**
     * The system property can point a run at another Zabbix stub. Nodes.ZABBIX reads the same
     * property with the same default.
     */
    public static final String ZABBIX = System.getProperty("zabbix.stub", "http://127.0.0.1:10080");
    public static final String MAIL = System.getProperty("mail.stub", "http://127.0.0.1:2580");
    /** the iServer stand-in of stubs/zabbix_server.py */
    public static final String ISERVER = "http://127.0.0.1:8090/iserver";
    /**
     * cleanUp only deletes services, alarms and URL monitors whose name or description starts with
     * this. Test data named otherwise outlives the run.
     */
    public static final String PREFIX = "it-";

    private static final CloseableHttpClient http = HttpClients.createDefault();

    /** Registers a service and returns its id. */
    public static String register(Client admin, String name, String type, String address) throws IOException {
        JSONObject service = new JSONObject();
        service.put("name", name);
        service.put("type", type);
        service.put("address", address);
        service.put("system", "linux");
        return admin.post("/web/api/service.json", service).expect(201).object().getString("resultId");
    }

    /** A CPU alarm of a service: above the value for the seconds. */
    public static JSONObject alarm(String appId, String description, float value, int seconds) {
        JSONObject alarm = new JSONObject();
        alarm.put("appid", appId);
        alarm.put("alarmType", "CPU");
        alarm.put("alarmValue", value);
        alarm.put("seconds", seconds);
        alarm.put("description", description);
        alarm.put("enable", true);
        alarm.put("silcenseTime", 0);
        return alarm;
    }

    /**
     * With no ids, no request is sent, so the delete endpoints never get an empty array.
     */
    public static void remove(Client admin, String path, String... ids) throws IOException {
        if (ids.length > 0) {
            admin.post(path, ids).expect(200);
        }
    }

    /** Ids of the objects of a list whose field starts with the prefix. */
    public static String[] ids(JSONArray list, String field, String prefix) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            // Items without the field are skipped.
            if (item.getString(field) != null && item.getString(field).startsWith(prefix)) {
                ids.add(item.getString("id"));
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Returns the first item whose field equals the value, or null. The value must not be null.
     */
    public static JSONObject find(JSONArray list, String field, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.getJSONObject(i).getString(field))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Drops what an earlier run left: alarms, services (with their URL monitors), URL monitors (also those made from
     * the services of an iServer stand-in on this machine), databases, contacts.
     */
    public static void cleanUp(Client admin) throws IOException {
        // Services are deleted before the URL monitors are listed, so that list no longer holds
        // the monitors that went with those services.
        remove(admin, "/web/api/service/alarm/deleted.json",
                ids(list(admin, "/web/api/service/alarm.json"), "description", PREFIX));
        remove(admin, "/web/api/service/deleted.json", ids(list(admin, "/web/api/service.json"), "name", PREFIX));
        JSONArray urls = list(admin, "/web/api/service/webScenario.json");
        Set<String> monitors = new HashSet<>(Arrays.asList(ids(urls, "name", PREFIX)));
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.getJSONObject(i).getString("url");
            if (url.startsWith("http://127.0.0.1:") && url.contains("/services/")) {
                monitors.add(urls.getJSONObject(i).getString("id"));
            }
        }
        remove(admin, "/web/api/service/webScenario/deleted.json", monitors.toArray(new String[0]));
        remove(admin, "/web/api/service/database/deleted.json",
                ids(list(admin, "/web/api/service/database.json"), "ip", "127.0.0.1"));
        JSONArray contacts = list(admin, "/web/api/service/alarm/contacts.json");
        List<String> ours = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            // Contacts are matched by the @it.test domain that the tests give their addresses.
            if (contacts.getJSONObject(i).getString("email").endsWith("@it.test")) {
                ours.add(contacts.getJSONObject(i).getString("id"));
            }
        }
        remove(admin, "/web/api/service/alarm/contacts/deleted.json", ours.toArray(new String[0]));
    }

    public static JSONArray list(Client client, String path) throws IOException {
        return client.get(path).expect(200).object().getJSONArray("list");
    }

    /** Values of items as if Zabbix had collected them (the stand-in's POST /stub/values). */
    public static void values(String host, String key, String value) throws IOException {
        JSONObject data = new JSONObject();
        data.put("host", host);
        data.put("key", key);
        data.put("value", value);
        // One value is sent as a one-element array, so exactly one must be processed. The
        // assertion message carries Zabbix's whole answer.
        JSONObject result = JSON.parseObject(send(post(ZABBIX + "/stub/values", new Object[] {data})));
        assertEquals(result.toJSONString(), 1, result.getIntValue("processed"));
    }

    /** The Zabbix stand-in's state: {db: {hosts, templates, items, triggers, ...}, history}. */
    public static JSONObject zabbix() throws IOException {
        return JSON.parseObject(send(new HttpGet(ZABBIX + "/stub/state"))).getJSONObject("db");
    }

    public static JSONObject zabbixHost(String name) throws IOException {
        // hosts is a JSON object keyed by id, so its values are scanned. This returns the first
        // with a matching host name, or null.
        for (Object host : zabbix().getJSONObject("hosts").values()) {
            if (name.equals(((JSONObject) host).getString("host"))) {
                return (JSONObject) host;
            }
        }
        return null;
    }

    /** The mails the sink received for an address: [{from, to, subject, date, body}]. */
    public static List<JSONObject> mails(String to) throws IOException {
        List<JSONObject> result = new ArrayList<>();
        for (Object mail : JSON.parseArray(send(new HttpGet(MAIL + "/messages")))) {
            // to is an array. A mail to several addresses is found under each of them.
            if (((JSONObject) mail).getJSONArray("to").contains(to)) {
                result.add((JSONObject) mail);
            }
        }
        return result;
    }

    /**
     * Polls every 500 ms. The condition always runs at least once, and the deadline is checked
     * only after a failed check. seconds * 1000L is computed in long, so 30 gives a 30000 ms
     * deadline.
     */
    public static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited " + seconds + " s for " + what);
            }
            Thread.sleep(500);
        }
    }

    private static HttpPost post(String url, Object json) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(JSON.toJSONString(json), ContentType.APPLICATION_JSON));
        return post;
    }

    /**
     * All requests share one client. The lock serialises them, and toString reads the entity
     * fully, which frees the connection for the next request.
     */
    private static String send(HttpRequestBase request) throws IOException {
        synchronized (http) {
            return EntityUtils.toString(http.execute(request).getEntity(), StandardCharsets.UTF_8);
        }
    }
}
