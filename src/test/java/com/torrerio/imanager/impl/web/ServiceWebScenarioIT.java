/*
 * Integration test of URL monitoring through web scenarios. Two URLs are added and a third is
 * refused by the free edition's limit. The test then waits until one URL is online and the other
 * offline, renames one, confirms another user cannot see it, and deletes it along with its Zabbix
 * host. The status helper re-reads the list on every call, so the await condition always sees
 * fresh values. cleanUp runs before and after the test.
 */
package com.torrerio.imanager.impl.web;

import static com.torrerio.imanager.it.Monitoring.await;
import static com.torrerio.imanager.it.Monitoring.find;
import static com.torrerio.imanager.it.Monitoring.list;
import static com.torrerio.imanager.it.Monitoring.zabbixHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Monitoring;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceWebScenarioIT {

    private Client admin;

    /**
     * Runs as both setup and teardown, opening a new admin session each time.
     */
    @Before
    @After
    public void cleanUp() throws Exception {
        admin = Client.admin();
        Monitoring.cleanUp(admin);
    }

    @Test
    public void twoURLsAreMonitoredChangedAndDeleted() throws Exception {
        // The first URL points at a service expected to answer and the second at port 8091, so the
        // two statuses awaited below differ.
        admin.post("/web/api/service/webScenario.json", url("it-url-up", "http://127.0.0.1:8090/iserver/services.json")).expect(200);
        admin.post("/web/api/service/webScenario.json", url("it-url-down", "http://127.0.0.1:8091/iserver")).expect(200);
        JSONObject third = admin.post("/web/api/service/webScenario.json", url("it-url-3", "http://127.0.0.1:8090/iserver")).expect(200).object();
        // The third add still answers 200; the refusal shows only in isSucceed being false.
        assertFalse("the free edition monitors two URLs", third.getBooleanValue("isSucceed"));

        // Both conditions must hold in the same poll, and each reads the list afresh.
        await("the URL checks", 20, () -> "ONLINE".equals(status("it-url-up")) && "OFFLINE".equals(status("it-url-down")));

        String id = find(list(admin, "/web/api/service/webScenario.json"), "name", "it-url-up").getString("id");
        // The update keeps the id and changes only the name, which the read-back confirms.
        admin.put("/web/api/service/webScenario/" + id + ".json", url("it-url-renamed", "http://127.0.0.1:8090/iserver/services.json")).expect(200);
        assertEquals("it-url-renamed", admin.get("/web/api/service/webScenario/" + id + ".json").expect(200).object().getString("name"));

        String name = "itmon" + System.nanoTime();
        admin.createUser(name, "secret");
        Client user = Client.login(name, "secret");
        assertEquals(0, list(user, "/web/api/service/webScenario.json").size());
        user.get("/web/api/service/webScenario/" + id + ".json").expect(403);

        admin.post("/web/api/service/webScenario/deleted.json", new String[] {id}).expect(200);
        assertNull(find(list(admin, "/web/api/service/webScenario.json"), "id", id));
        assertNull(zabbixHost("WEB_URL_" + id));
    }

    /**
     * Reads the status of the named entry from the current list; if the name is not listed, find
     * gives null and this throws NullPointerException.
     */
    private String status(String name) throws Exception {
        return find(list(admin, "/web/api/service/webScenario.json"), "name", name).getString("status");
    }

    /**
     * Request body that expects HTTP 200 from the URL; statusCode is sent as a string.
     */
    private static JSONObject url(String name, String url) {
        JSONObject scenario = new JSONObject();
        scenario.put("name", name);
        scenario.put("url", url);
        scenario.put("statusCode", "200");
        return scenario;
    }
}
