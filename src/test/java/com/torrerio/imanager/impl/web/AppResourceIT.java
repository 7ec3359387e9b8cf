/*
 * Drives the app catalogue endpoints end to end as the admin client. An app is created and found
 * again by name, appears among the unassigned apps, is renamed and readdressed, and is then
 * deleted. The type list is checked last. createApp returns the id that the update and delete
 * calls need.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;

import org.junit.Test;

public class AppResourceIT {

    /**
     * The create call returns no id, so the listing is scanned for the given name. A name that is
     * not listed fails the test instead of yielding a default id.
     */
    static int createApp(Client admin, String name, String address) throws Exception {
        JSONObject app = new JSONObject();
        app.put("name", name);
        app.put("address", address);
        app.put("type", "iServer");
        admin.post("/web/api/apps.json", app).expect(200);
        for (Object item : admin.get("/web/api/apps.json").object().getJSONArray("list")) {
            if (name.equals(((JSONObject) item).getString("name"))) {
                return ((JSONObject) item).getIntValue("id");
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void theCatalogueAndItsTypes() throws Exception {
        Client admin = Client.admin();
        String name = "app" + System.nanoTime();
        int id = createApp(admin, name, "http://127.0.0.1:8090/iserver");
        assertTrue(admin.get("/web/api/apps/unassigned.json").body.contains(name));

        JSONObject changed = new JSONObject();
        changed.put("name", name + "x");
        changed.put("address", "http://127.0.0.1:8090/iserver2");
        changed.put("type", "iServer");
        admin.put("/web/api/apps/" + id + ".json", changed).expect(200);
        assertTrue(admin.get("/web/api/apps.json").body.contains("http://127.0.0.1:8090/iserver2"));

        admin.post("/web/api/apps/deleted.json", new String[] {String.valueOf(id)}).expect(200);
        // The update renamed the app, so absence is checked under the new name with its "x"
        // suffix.
        assertTrue(!admin.get("/web/api/apps.json").body.contains(name + "x"));

        assertEquals("iServer", admin.get("/web/api/apps/types.json").array().getJSONObject(0).getString("name"));
    }
}
