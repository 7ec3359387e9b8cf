/*
 * Tests alarm rules on a service registered with ISERVER: create, edit, disable and enable, fire,
 * and delete. Each step is checked both in the REST responses and in the trigger kept in the
 * monitoring data returned by zabbix(). The second test checks the limit of one alarm, and that
 * another user sees none and is refused a delete. Monitoring.cleanUp runs before and after every
 * test, so no alarms are left over between tests.
 */
package com.torrerio.imanager.impl.web;

import static com.torrerio.imanager.it.Monitoring.ISERVER;
import static com.torrerio.imanager.it.Monitoring.alarm;
import static com.torrerio.imanager.it.Monitoring.await;
import static com.torrerio.imanager.it.Monitoring.find;
import static com.torrerio.imanager.it.Monitoring.list;
import static com.torrerio.imanager.it.Monitoring.register;
import static com.torrerio.imanager.it.Monitoring.values;
import static com.torrerio.imanager.it.Monitoring.zabbix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Monitoring;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceAlarmIT {

    /**
     * Reassigned by cleanUp before each test, so every test uses a fresh admin client.
     */
    private Client admin;

    @Before
    @After
    public void cleanUp() throws Exception {
        admin = Client.admin();
        Monitoring.cleanUp(admin);
    }

    @Test
    public void anAlarmRuleIsEditedSwitchedFiresAndIsDeleted() throws Exception {
        String appId = register(admin, "it-iserver", "iServer", ISERVER);
        // The id of the new alarm comes back in the msg field.
        String id = admin.post("/web/api/service/alarm.json", alarm(appId, "it-cpu", 80, 30)).expect(200).object().getString("msg");

        admin.put("/web/api/service/alarm/" + id + ".json", alarm(appId, "it-cpu-edited", 90, 60)).expect(200);
        JSONObject edited = admin.get("/web/api/service/alarm/" + id + ".json").expect(200).object();
        assertEquals("it-cpu-edited", edited.getString("description"));
        assertEquals(90f, edited.getFloatValue("alarmValue"), 0);
        assertEquals(60, edited.getIntValue("seconds"));
        String triggerId = edited.getString("triggerid");
        assertEquals("it-cpu-edited", trigger(triggerId).getString("description"));

        admin.get("/web/api/service/alarm/" + id + "/disable.json").expect(200);
        assertFalse(admin.get("/web/api/service/alarm/" + id + ".json").object().getBooleanValue("enable"));
        // The trigger mirrors the switch: status "1" while the alarm is disabled, "0" once it is
        // enabled again.
        assertEquals("1", trigger(triggerId).getString("status"));
        admin.get("/web/api/service/alarm/" + id + "/enable.json").expect(200);
        assertTrue(admin.get("/web/api/service/alarm/" + id + ".json").object().getBooleanValue("enable"));
        assertEquals("0", trigger(triggerId).getString("status"));

        // Server time taken before the values are pushed; the history query then covers since to
        // since + 600000 ms, a 10-minute window.
        long since = admin.get("/web/api/service/serverTime.json").json(Long.class);
        // A CPU value of 95 exceeds the edited threshold of 90, so the alarm is expected to fire.
        values("SM_HOST_127_0_0_1_8090", "system.cpu.utilisation", "95");
        await("the alarm to fire", 20, () -> admin.get("/web/api/service/alarm/triggered/" + appId + ".json").body.contains("it-cpu-edited"));
        assertNotNull(find(admin.get("/web/api/service/alarm/problem.json").expect(200).array(), "name", "it-iserver"));
        assertTrue(admin.get("/web/api/service/alarm/history.json?pageSize=10&currentPage=1&from=" + since + "&to=" + (since + 600000))
                .expect(200).body.contains("it-iserver"));

        admin.post("/web/api/service/alarm/deleted.json", new String[] {id}).expect(200);
        assertNull(find(list(admin, "/web/api/service/alarm.json"), "id", id));
        // Deleting the alarm also removes its trigger.
        assertNull(trigger(triggerId));
    }

    @Test
    public void theFreeEditionHasOneAlarmWhichOnlyItsOwnerMayDelete() throws Exception {
        String appId = register(admin, "it-iserver", "iServer", ISERVER);
        String id = admin.post("/web/api/service/alarm.json", alarm(appId, "it-cpu", 80, 30)).expect(200).object().getString("msg");
        // A second rule on the same service is refused with a limit message while the first still
        // exists.
        JSONObject second = admin.post("/web/api/service/alarm.json", alarm(appId, "it-cpu2", 70, 30)).expect(200).object();
        assertFalse(second.getBooleanValue("isSucceed"));
        assertEquals("Number limited", second.getString("msg"));

        String name = "itmon" + System.nanoTime();
        admin.createUser(name, "secret");
        Client user = Client.login(name, "secret");
        // A plain user lists none of the admin's alarms, and deleting one by id is refused with
        // 403.
        assertEquals(0, list(user, "/web/api/service/alarm.json").size());
        user.post("/web/api/service/alarm/deleted.json", new String[] {id}).expect(403);
    }

    /**
     * Returns null when the trigger id is absent, which is how deletion is verified.
     */
    private static JSONObject trigger(String id) throws Exception {
        return zabbix().getJSONObject("triggers").getJSONObject(id);
    }
}
