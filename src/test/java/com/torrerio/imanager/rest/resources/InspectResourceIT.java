/*
 * Checks that registering an iServer turns its published services into URL monitors. The test
 * waits for discovery, deletes one monitor and synchronizes to get it back, checks that another
 * user is refused the monitor list, and checks that deleting the service drops its monitors.
 */
package com.torrerio.imanager.rest.resources;

import static com.torrerio.imanager.it.Monitoring.ISERVER;
import static com.torrerio.imanager.it.Monitoring.await;
import static com.torrerio.imanager.it.Monitoring.find;
import static com.torrerio.imanager.it.Monitoring.list;
import static com.torrerio.imanager.it.Monitoring.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONArray;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Monitoring;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InspectResourceIT {

    private Client admin;

    @Before
    @After
    public void cleanUp() throws Exception {
        admin = Client.admin();
        Monitoring.cleanUp(admin);
    }

    @Test
    public void theServicesOfAnIServerBecomeURLMonitors() throws Exception {
        String id = register(admin, "it-iserver", "iServer", ISERVER);
        // the stand-in publishes three services; the free edition monitors two URLs, the third counts as added
        await("the discovery", 20, () -> monitors(id).size() == 2
                && admin.get("/web/api/inspect/" + id + "/serviceChangedInfo.json").object().getIntValue("addedCount") == 1);
        // Looked up by name, then by id, to confirm the URL is ISERVER plus /services/ plus the
        // service name.
        String mapWorld = find(monitors(id), "name", "map-world/rest").getString("id");
        assertEquals(ISERVER + "/services/map-world/rest", find(monitors(id), "id", mapWorld).getString("url"));

        // Deleting one monitor leaves one; the synchronize call, with an empty body, re-creates
        // the missing one and brings the count back to two.
        admin.post("/web/api/inspect/webScenario/deleted.json", new String[] {mapWorld}).expect(200);
        assertEquals(1, monitors(id).size());
        admin.put("/web/api/inspect/" + id + "/synchronizeServices.json", "").expect(200);
        assertNotNull(find(monitors(id), "name", "map-world/rest"));
        assertEquals(2, monitors(id).size());

        String name = "itmon" + System.nanoTime();
        admin.createUser(name, "secret");
        // A user who owns nothing is refused the admin's service with 403, not given an empty
        // list.
        Client.login(name, "secret").get("/web/api/inspect/" + id + "/webScenario.json").expect(403);

        admin.post("/web/api/service/deleted.json", new String[] {id}).expect(200);
        // The global list must be empty, which holds only because the clean-up removed every other
        // URL monitor before the test.
        assertEquals(0, list(admin, "/web/api/service/webScenario.json").size());
    }

    /**
     * Fetched anew on each call, so each count reflects the server's current state.
     */
    private JSONArray monitors(String appId) throws Exception {
        return admin.get("/web/api/inspect/" + appId + "/webScenario.json").expect(200).array();
    }
}
