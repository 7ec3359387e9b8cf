package com.torrerio.imanager.rest.resources;

import static com.torrerio.imanager.it.Monitoring.ISERVER;
import static com.torrerio.imanager.it.Monitoring.alarm;
import static com.torrerio.imanager.it.Monitoring.await;
import static com.torrerio.imanager.it.Monitoring.find;
import static com.torrerio.imanager.it.Monitoring.register;
import static com.torrerio.imanager.it.Monitoring.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Monitoring;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GraphOverviewResourceIT {

    private Client admin;

    @Before
    @After
    public void cleanUp() throws Exception {
        admin = Client.admin();
        Monitoring.cleanUp(admin);
    }

    @Test
    public void theOverviewShowsWhichServicesAnswer() throws Exception {
        String iServer = register(admin, "it-iserver", "iServer", ISERVER);
        String iPortal = register(admin, "it-iportal", "iPortal", "http://127.0.0.1:8091/iportal");

        // The checks don't settle at once after registering, so the wait repeats until both states
        // hold, up to 20 s.
        await("the availability checks", 20, () -> "OK".equals(status("it-iserver")) && "PROBLEM".equals(status("it-iportal")));

        JSONArray hosts = admin.get("/web/api/service/hosts.json").expect(200).array();
        assertEquals("SERVER", find(hosts, "name", "it-iserver").getString("resourceType"));
        assertEquals("PORTAL", find(hosts, "name", "it-iportal").getString("resourceType"));

        // The groups parameter is a JSON array inside the query string, so it must be URL-encoded.
        JSONArray groups = admin.get("/web/api/service/hostGroups.json?groups="
                + URLEncoder.encode("[\"SERVER\",\"PORTAL\"]", "UTF-8")).expect(200).array();
        // In a group, a host's name is the service id and realName holds the registered name,
        // which is why the lookup uses iServer.
        JSONObject iServerHost = find(find(groups, "name", "SERVER").getJSONArray("imgrHosts"), "name", iServer);
        assertEquals("it-iserver", iServerHost.getString("realName"));
        // 1 is the answering iServer's availability, 2 the iPortal's that was PROBLEM above.
        assertEquals("1", iServerHost.getString("available"));
        assertEquals("2", find(find(groups, "name", "PORTAL").getJSONArray("imgrHosts"), "name", iPortal).getString("available"));

        String name = "itmon" + System.nanoTime();
        admin.createUser(name, "secret");
        // The overview depends on the user: a user made just now owns no services and gets an
        // empty array although the admin's two exist.
        assertEquals("[]", Client.login(name, "secret").get("/web/api/service/overview.json").expect(200).body);
    }

    @Test
    public void theOverviewShowsAFiredAlarmWithItsZabbixDescription() throws Exception {
        String appId = register(admin, "it-iserver", "iServer", ISERVER);
        admin.post("/web/api/service/alarm.json", alarm(appId, "it-cpu-overview", 80, 60)).expect(200);
        // The CPU item sits on the machine's host, named without a service id; 95 exceeds the
        // alarm's 80.
        values("SM_HOST_127_0_0_1_8090", "system.cpu.utilisation", "95");
        // The body is read without expect, so any response that lacks the description just keeps
        // the wait going.
        await("the alarm to fire", 20, () -> admin.get("/web/api/service/alarm/triggered/" + appId + ".json").body
                .contains("it-cpu-overview"));

        JSONObject element = find(admin.get("/web/api/service/overview.json").expect(200).array(), "targetName",
                "it-iserver");
        JSONObject fired = find(element.getJSONArray("triggers"), "description", "it-cpu-overview");
        assertNotNull(element.toJSONString(), fired);
        assertEquals("PROBLEM", fired.getString("status"));
    }

    /**
     * Reads only the first trigger of the service's element; a missing element fails the assertion
     * at once rather than being retried by the wait.
     */
    private String status(String service) throws Exception {
        JSONObject element = find(admin.get("/web/api/service/overview.json").expect(200).array(), "targetName", service);
        assertNotNull(service + " is not in the overview", element);
        return element.getJSONArray("triggers").getJSONObject(0).getString("status");
    }
}
