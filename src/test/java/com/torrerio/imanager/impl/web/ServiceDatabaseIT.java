package com.torrerio.imanager.impl.web;

import static com.torrerio.imanager.it.Monitoring.ISERVER;
import static com.torrerio.imanager.it.Monitoring.await;
import static com.torrerio.imanager.it.Monitoring.find;
import static com.torrerio.imanager.it.Monitoring.list;
import static com.torrerio.imanager.it.Monitoring.values;
import static com.torrerio.imanager.it.Monitoring.zabbixHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Monitoring;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceDatabaseIT {

    /**
     * Zabbix host name expected for the database that database() describes; both tests check it is
     * gone once the database is deleted.
     */
    private static final String DB_HOST = "SM_DB_127_0_0_1_3306";

    private Client admin;

    @Before
    @After
    public void cleanUp() throws Exception {
        admin = Client.admin();
        Monitoring.cleanUp(admin);
    }

    @Test
    public void theConnectionsOfAMySQLDatabaseAreMonitored() throws Exception {
        admin.post("/web/api/service/database.json", database()).expect(200);
        // Posting the same ip and port a second time must fail with 500, so a duplicate database
        // is refused.
        admin.post("/web/api/service/database.json", database()).expect(500);
        JSONObject db = find(list(admin, "/web/api/service/database.json"), "port", "3306");
        // The one database is expected to carry two monitor entries.
        assertEquals(2, db.getJSONArray("monitorInfos").size());

        // monitor/database/impl/MonitorDatabaseTask: each run asks MariaDB, then waits up to 30 s for its senders
        String current = "/web/api/service/current/hostid.json?hostid=" + db.getString("hostid") + "&itemName=M_DB_MySQL_ConnectNum";
        await("the number of connections", 45, () -> Integer.parseInt(admin.get(current).expect(200).object().getString("value")) > 0);

        // Feeds a port-check value into the database's Zabbix host, so the activity statistics
        // then count one MySQL as online.
        values(DB_HOST, "net.tcp.service[tcp,127.0.0.1,3306]", "1");
        assertEquals(1, find(admin.get("/web/api/zabbix/statistics/activity.json").array(), "type", "MySQL").getIntValue("onlineCount"));

        String name = "itmon" + System.nanoTime();
        admin.createUser(name, "secret");
        // A freshly created user with no rights to this database must get 403 on its detail.
        Client.login(name, "secret").get("/web/api/service/database/" + db.getString("id") + ".json").expect(403);

        admin.post("/web/api/service/database/deleted.json", new String[] {db.getString("id")}).expect(200);
        assertEquals(0, list(admin, "/web/api/service/database.json").size());
        assertNull(zabbixHost(DB_HOST));
    }

    @Test
    public void theDatabaseOfAServiceGoesWithTheService() throws Exception {
        JSONObject service = new JSONObject();
        service.put("name", "it-iserver");
        service.put("type", "iServer");
        service.put("address", ISERVER);
        service.put("dbs", new Object[] {database()});
        String appId = admin.post("/web/api/service.json", service).expect(201).object().getString("resultId");
        String dbId = find(list(admin, "/web/api/service/database.json"), "appid", appId).getString("id");

        // Deleting a database that belongs to a service still answers 200, but the database is
        // listed under failures and stays; only deleting the service below removes it.
        JSONObject refused = admin.post("/web/api/service/database/deleted.json", new String[] {dbId}).expect(200).object();
        assertEquals(dbId, refused.getJSONArray("failures").getJSONObject(0).getString("id"));

        admin.post("/web/api/service/deleted.json", new String[] {appId}).expect(200);
        assertEquals(0, list(admin, "/web/api/service/database.json").size());
        assertNull(zabbixHost(DB_HOST));
    }

    /**
     * Request body for a MySQL database on local port 3306; both tests post the same body, so they
     * target the one Zabbix host in DB_HOST.
     */
    private static JSONObject database() {
        JSONObject db = new JSONObject();
        db.put("ip", "127.0.0.1");
        db.put("port", "3306");
        db.put("type", "Mysql");
        db.put("instance", "imanager");
        db.put("user", "imanager");
        db.put("passwd", "imanager");
        return db;
    }
}
