/*
 * Checks the Zabbix connection setting of the iCloud API and the enrolling of a node in
 * monitoring. The stored setting is read back without its password. A new setting is rejected when
 * the login fails or the server cannot be reached, and the old one stays in place; it is kept when
 * the login works. A created GENERAL node is then removed from Zabbix and added back, and each
 * change is read through state().
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Nodes;

import org.junit.Test;

/**
 * Job: the Zabbix connection setting of the iCloud side, and enrolling nodes in monitoring and taking them out.
 */
public class ICloudZabbixIT {

    private static final String ZABBIX = "/icloud/api/zabbix";

    @Test
    public void settingsAreCheckedAndNodesEnrolled() throws Exception {
        Client admin = Client.admin();
        // The expected server URI is the test Zabbix address with the JSON-RPC path appended.
        String serverUri = Nodes.ZABBIX + "/api_jsonrpc.php";
        JSONObject config = admin.get(ZABBIX + ".json").expect(200).object();
        assertEquals(serverUri, config.getString("serverUri"));
        assertEquals("Admin", config.getString("userName"));
        assertFalse(config.containsKey("password"));

        // a setting is taken only when its user logs in
        JSONObject setting = new JSONObject();
        setting.put("serverUri", serverUri);
        setting.put("userName", "Admin");
        setting.put("password", "wrong");
        // A wrong password is still answered with HTTP 200, and the failure shows only in
        // isSucceed.
        assertFalse(admin.put(ZABBIX + ".json", setting).expect(200).object().getBooleanValue("isSucceed"));
        // Port 1 on localhost is used as an address nothing answers on; the GET after the failed
        // PUT proves the stored serverUri did not change.
        setting.put("serverUri", "http://127.0.0.1:1/api_jsonrpc.php");
        setting.put("password", "zabbix");
        assertFalse(admin.put(ZABBIX + ".json", setting).expect(200).object().getBooleanValue("isSucceed"));
        assertEquals(serverUri, admin.get(ZABBIX + ".json").expect(200).object().getString("serverUri"));
        setting.put("serverUri", serverUri);
        // The working setting is put back, and the host enrolment below relies on it.
        assertTrue(admin.put(ZABBIX + ".json", setting).expect(200).object().getBooleanValue("isSucceed"));

        Nodes.pull(Nodes.GENERAL_IMAGE, Nodes.GENERAL_TAG);
        String name = Nodes.name("zabbix");
        String id = Nodes.createAndWait(admin, "general", name, "GENERAL").getString("id");
        assertTrue(admin.get(ZABBIX + "/hosts.json").expect(200).body.contains(name));
        assertTrue(admin.post(ZABBIX + "/removeFromZabbix.json", id).expect(200).object().getBooleanValue("isSucceed"));
        // state() gives -1 for a host that is not enrolled and 0 or more once it is enrolled
        // again.
        assertEquals(-1, state(admin, id));
        assertTrue(admin.post(ZABBIX + "/addToZabbix.json", id).expect(200).object().getBooleanValue("isSucceed"));
        assertTrue(state(admin, id) >= 0);
        // An unknown node id is answered with 200, isSucceed false and a fixed message.
        JSONObject absent = admin.post(ZABBIX + "/addToZabbix.json", "999999999").expect(200).object();
        assertFalse(absent.getBooleanValue("isSucceed"));
        assertEquals("The environment does not exist", absent.getString("msg"));

        Nodes.delete(admin, id);
        // An id that names no host also reads as -1.
        assertEquals(-1, state(admin, "no-such-host"));
    }

    /**
     * The endpoint answers with a bare integer; trim drops surrounding whitespace before parseInt,
     * and any non-numeric body throws NumberFormatException.
     */
    private static int state(Client admin, String id) throws Exception {
        return Integer.parseInt(admin.get(ZABBIX + "/state.json?id=" + id).expect(200).body.trim());
    }
}
