/*
 * Integration test of the metric endpoints. After an iServer is registered, values are fed into
 * its machine and application Zabbix hosts. They are then read back as current values, as history
 * around the server time, by host id, through an item-name query and in the online statistics. The
 * history window is built from the server's own clock rather than the test machine's.
 */
package com.torrerio.imanager.impl.web;

import static com.torrerio.imanager.it.Monitoring.ISERVER;
import static com.torrerio.imanager.it.Monitoring.register;
import static com.torrerio.imanager.it.Monitoring.values;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Monitoring;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ZabbixResourceIT {

    private Client admin;

    @Before
    @After
    public void cleanUp() throws Exception {
        admin = Client.admin();
        Monitoring.cleanUp(admin);
    }

    @Test
    public void aServiceShowsItsCurrentAndPastMetricsAndCountsAsOnline() throws Exception {
        String id = register(admin, "it-iserver", "iServer", ISERVER);
        // CPU goes into the machine host and the TCP port check into the application host; the API
        // reads them back under M_SysCPU and M_PortTCP.
        values("SM_HOST_127_0_0_1_8090", "system.cpu.utilisation", "42.5");
        values("SM_APP_127_0_0_1_8090_" + id, "net.tcp.service[tcp,,{$PORT}]", "1");
        long now = admin.get("/web/api/service/serverTime.json").expect(200).json(Long.class);

        // The value comes back with four decimals, so 42.5 reads as 42.5000.
        assertEquals("42.5000", admin.get("/web/api/service/current.json?appid=" + id + "&itemName=M_SysCPU")
                .expect(200).object().getString("value"));
        // The window spans 60000 either side of the server time; for example, now 1000000 gives
        // from 940000 to 1060000. The single fed value must fall inside it.
        JSONArray history = admin.get("/web/api/service/history/daterange.json?appid=" + id
                + "&itemName=M_SysCPU&from=" + (now - 60000) + "&to=" + (now + 60000)).expect(200).array();
        assertEquals(1, history.size());
        assertEquals("42.5000", history.getJSONObject(0).getString("value"));

        // The reply maps each service id to its application host id.
        String appHost = admin.post("/web/api/service/query/hostids.json", new String[] {id}).expect(200).object().getString(id);
        assertEquals("1", admin.get("/web/api/service/current/hostid.json?hostid=" + appHost + "&itemName=M_PortTCP")
                .expect(200).object().getString("value"));
        assertEquals(1, admin.get("/web/api/service/history/daterange/hostid.json?hostid=" + appHost
                + "&itemName=M_PortTCP&from=" + (now - 60000) + "&to=" + (now + 60000)).expect(200).array().size());

        JSONObject query = new JSONObject();
        query.put("hostIds", new String[] {appHost});
        query.put("itemNames", new String[] {"M_PortTCP"});
        JSONArray items = admin.post("/web/api/zabbix/query/items/names.json", query).expect(200).object().getJSONArray("result");
        assertEquals("1", items.getJSONObject(0).getString("lastvalue"));

        // The first statistics entry is expected to be iServer, counted online once thanks to the
        // port value fed above.
        JSONObject iServers = admin.get("/web/api/zabbix/statistics/activity.json").expect(200).array().getJSONObject(0);
        assertEquals("iServer", iServers.getString("type"));
        assertEquals(1, iServers.getIntValue("onlineCount"));
        assertEquals(0, iServers.getIntValue("offlineCount"));
    }
}
