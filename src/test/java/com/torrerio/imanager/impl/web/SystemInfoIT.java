/*
 * Integration tests that read the server's configuration and licence endpoints as admin. The
 * configuration must echo the database URL without the password. The free edition must report its
 * counts, its licence name and its capabilities script, and must confirm a refresh.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;

import org.junit.Test;

public class SystemInfoIT {

    @Test
    public void configurationEchoesTheListedSettings() throws Exception {
        JSONObject configuration = Client.admin().get("/web/api/configuration.json").expect(200).object();
        assertEquals("jdbc:mariadb://127.0.0.1:3306/imanager", configuration.getJSONObject("dbConfig").getString("db.jdbcUrl"));
        // The password key must be absent altogether, not merely empty.
        assertTrue(!configuration.getJSONObject("dbConfig").containsKey("db.password"));
    }

    @Test
    public void theFreeEditionHasItsLimits() throws Exception {
        Client admin = Client.admin();
        JSONObject limits = admin.get("/web/api/capabilities/licLimit.json").expect(200).object();
        // One iServer, one iPortal, two URLs and one alarm, matching the refusals seen in the
        // service and URL tests.
        assertEquals(1, limits.getIntValue("addiServerNum"));
        assertEquals(1, limits.getIntValue("addiPortalNum"));
        assertEquals(2, limits.getIntValue("URLNum"));
        assertEquals(1, limits.getIntValue("alarmNum"));
        assertEquals("IMANAGER_LITE", admin.get("/web/api/capabilities/licenseInfo.json").array().getJSONObject(0).getString("name"));
        // The capabilities endpoint returns a script, so it is checked as text: urlMonitor must be
        // present and nginx absent.
        String capabilities = admin.get("/web/api/capabilities/javascript").expect(200).body;
        assertTrue(capabilities.contains("\"urlMonitor\"") && !capabilities.contains("\"nginx\""));
        assertTrue(admin.put("/web/api/capabilities/refresh.json", "").expect(200).object().getBooleanValue("isSucceed"));
    }
}
