/*
 * Integration test that drives the nginx REST API of a running system and checks the conf files
 * written inside the nginx node's container. It confirms that importing an unreachable machine is
 * refused, creates an nginx node and two service nodes and waits for their tasks, then adds a
 * virtual server with one location and checks the generated conf and the reload in nginx's error
 * log. It goes on to a duplicate location, a second location, changed weights and port, refused
 * changes by a non-administrator, and deletion of the location and the virtual server. The steps
 * run in order because later requests use ids returned by earlier ones, and the created nodes are
 * deleted at the end.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Containers;
import com.torrerio.imanager.it.Nodes;

import org.junit.Test;

/**
 * Job: nginx nodes and reverse-proxy configuration: a virtual server of an nginx node passes its locations to the
 * services behind them; each change is written into the node's conf file and nginx is reloaded.
 */
public class NginxProxyIT {

    private static final String NGINX = "/icloud/api/nginx";

    @Test
    public void virtualServersPassTheirLocationsToServices() throws Exception {
        Client admin = Client.admin();

        // a machine is imported only when iManager can log in to it over SSH (none answers here)
        JSONObject imported = new JSONObject();
        imported.put("nodeName", Nodes.name("imported"));
        // The request answers 200 but reports failure, since no SSH login to this address
        // succeeds.
        imported.put("ip", "127.0.0.2");
        imported.put("password", "secret");
        JSONObject importing = new JSONObject();
        importing.put("nodeInfo", imported);
        importing.put("path", "/usr/sbin");
        importing.put("confpath", "/etc/nginx/conf.d");
        JSONObject refused = admin.post(Nodes.NODES + "/nginx.json", importing).expect(200).object();
        assertFalse(refused.getBooleanValue("success"));
        assertEquals("Failed to get the load balancer information", refused.getString("errorDes"));

        String nginxName = Nodes.name("nginx");
        String serverName = Nodes.name("proxied");
        String portalName = Nodes.name("portal");
        JSONObject nginxTask = Nodes.create(admin, "nginx/created", nginxName, "NGINX");
        JSONObject server = Nodes.create(admin, "server", serverName, "SERVER");
        JSONObject portal = Nodes.create(admin, "portal", portalName, "PORTAL");
        for (JSONObject task : new JSONObject[] {nginxTask, server, portal}) {
            // Each of the three creation tasks must reach DONE before the nodes and their results
            // are read below.
            assertEquals("DONE", Nodes.awaitTask(admin, task.getString("taskId")).getString("status"));
        }
        JSONObject nginx = Nodes.byName(admin, nginxName);
        // The nginx node's uuid is the container that Containers.file reads the conf and log files
        // from.
        String container = nginx.getString("uuid");
        // resultId of a service task is the product id that serverEntity sends as productId.
        String serverApp = server.getString("resultId");
        String portalApp = portal.getString("resultId");

        JSONObject domain = new JSONObject();
        domain.put("nginxNodeId", nginx.getIntValue("id"));
        domain.put("serverName", "it-proxy.example");
        domain.put("port", "8081");
        // The location is sent without a context path; the server assigns one, checked below as
        // "/iserver".
        domain.put("locationEntities", new JSONObject[] {location("gis", "round_robin", serverApp, "2")});
        assertTrue(admin.post(NGINX + "/domain.json", domain).expect(200).object().getBooleanValue("success"));
        JSONArray domains = admin.get(NGINX + "/domainsbyid.json?nodeid=" + nginx.getString("id")).expect(200).array();
        assertEquals(1, domains.size());
        String urlId = domains.getJSONObject(0).getString("id");
        JSONObject gis = domains.getJSONObject(0).getJSONArray("locationEntities").getJSONObject(0);
        assertEquals("/iserver", gis.getString("contextPath"));
        // The conf file of a virtual server is named after its id in the conf.d directory.
        String conf = "/etc/nginx/conf.d/" + urlId + ".conf";
        String text = Containers.file(container, conf);
        assertTrue(text, text.contains("listen 8081;"));
        assertTrue(text, text.contains("server_name it-proxy.example;"));
        assertTrue(text, text.contains("location /iserver {"));
        assertTrue(text, text.contains("proxy_pass http://" + gis.getString("host") + ";"));
        assertTrue(text, text.contains("server " + hostPort(admin, serverName) + " weight=2;"));
        // This error-log line shows nginx received a reload signal after the conf was written.
        assertTrue(Containers.file(container, "/var/log/nginx/error.log").contains("signal process started"));

        // one location per path of a virtual server
        JSONObject again = admin.post(NGINX + "/location.json?domainid=" + urlId,
                location("again", "round_robin", serverApp, "1")).expect(200).object();
        // A second location for the same service is refused, so the conf keeps one location per
        // path.
        assertFalse(again.getBooleanValue("success"));
        assertEquals("The address already exists", again.getString("errorDes"));
        assertTrue(admin.post(NGINX + "/location.json?domainid=" + urlId, location("portal", "ip_hash", portalApp, "1"))
                .expect(200).object().getBooleanValue("success"));
        text = Containers.file(container, conf);
        assertTrue(text, text.contains("location /iportal {"));
        assertTrue(text, text.contains("ip_hash;"));
        // Node ids come back as quoted strings, so each is searched for with its quotes.
        String nodeIds = admin.get(NGINX + "/servernodeids.json").expect(200).body;
        assertTrue(nodeIds, nodeIds.contains("\"" + Nodes.byName(admin, serverName).getString("id") + "\""));
        assertTrue(nodeIds, nodeIds.contains("\"" + Nodes.byName(admin, portalName).getString("id") + "\""));

        // the services behind a location, the port of the virtual server
        JSONObject servers = new JSONObject();
        // Replaces the servers behind the /iserver location; the new weight 5 then appears in its
        // upstream.
        servers.put("id", gis.getLongValue("id"));
        servers.put("serverEntities", new JSONObject[] {serverEntity(serverApp, "5")});
        assertTrue(admin.put(NGINX + "/location/serversinfo.json", servers).expect(200).object()
                .getBooleanValue("success"));
        JSONObject url = new JSONObject();
        url.put("id", Integer.parseInt(urlId));
        url.put("nodeid", nginx.getIntValue("id"));
        url.put("servername", "it-proxy.example");
        url.put("port", "8082");
        // Changing the virtual server's port rewrites its listen directive from 8081 to 8082.
        assertTrue(admin.put(NGINX + "/domain.json", url).expect(200).object().getBooleanValue("success"));
        text = Containers.file(container, conf);
        assertTrue(text, text.contains("server " + hostPort(admin, serverName) + " weight=5;"));
        assertTrue(text, text.contains("listen 8082;"));

        // a virtual server is changed by an administrator only, a location by who may view it
        String stranger = "itproxy" + System.nanoTime();
        admin.createUser(stranger, "secret");
        Client user = Client.login(stranger, "secret");
        url.put("port", "8083");
        // The virtual-server change answers 200 with success false, while the location changes
        // below are rejected with 403; the conf afterwards still shows port 8082 and /iserver.
        JSONObject notAdmin = user.put(NGINX + "/domain.json", url).expect(200).object();
        assertFalse(notAdmin.getBooleanValue("success"));
        assertEquals("No permission.", notAdmin.getString("errorDes"));
        user.put(NGINX + "/location/serversinfo.json", servers).expect(403);
        JSONObject info = new JSONObject();
        info.put("id", gis.getLongValue("id"));
        info.put("name", "renamed");
        info.put("protocol", "http");
        info.put("strategy", "ip_hash");
        info.put("contextPath", "/renamed");
        user.put(NGINX + "/location/locationinfo.json", info).expect(403);
        text = Containers.file(container, conf);
        assertTrue(text, text.contains("listen 8082;"));
        assertTrue(text, text.contains("location /iserver {"));

        String portalLocation = null;
        // Looks up the id of the /iportal location in the first virtual server returned.
        for (Object location : admin.get(NGINX + "/domains.json").expect(200).array().getJSONObject(0)
                .getJSONArray("locationEntities")) {
            if ("/iportal".equals(((JSONObject) location).getString("contextPath"))) {
                portalLocation = ((JSONObject) location).getString("id");
            }
        }
        assertTrue(admin.post(NGINX + "/location/deleted.json?locationid=" + portalLocation, "").expect(200).object()
                .getBooleanValue("success"));
        text = Containers.file(container, conf);
        assertFalse(text, text.contains("/iportal"));
        assertTrue(text, text.contains("location /iserver {"));
        assertTrue(admin.post(NGINX + "/domain/deleted.json?domainid=" + urlId, "").expect(200).object()
                .getBooleanValue("success"));
        // Deleting the virtual server removes its conf file, so reading it gives null.
        assertNull(Containers.file(container, conf));
        assertEquals(0, admin.get(NGINX + "/domainsbyid.json?nodeid=" + nginx.getString("id")).expect(200).array()
                .size());

        // Removes the two services and the nginx node created above.
        admin.post("/web/api/service/deleted.json", new String[] {serverApp, portalApp}).expect(200);
        Nodes.delete(admin, nginx.getString("id"));
    }

    /**
     * Builds a location with one backend server and no context path, leaving the path to the
     * server.
     */
    static JSONObject location(String name, String strategy, String appId, String weight) {
        JSONObject location = new JSONObject();
        location.put("name", name);
        location.put("protocol", "http");
        location.put("strategy", strategy);
        location.put("serverEntities", new JSONObject[] {serverEntity(appId, weight)});
        return location;
    }

    static JSONObject serverEntity(String appId, String weight) {
        JSONObject server = new JSONObject();
        // The product id is sent as a number while the weight stays a string.
        server.put("productId", Integer.parseInt(appId));
        server.put("weight", weight);
        return server;
    }

    /** host:port of the service of a node */
    static String hostPort(Client admin, String nodeName) throws Exception {
        return Nodes.byName(admin, nodeName).getJSONArray("productInfos").getJSONObject(0).getString("address")
                .replaceFirst("^https?://", "").replaceFirst("/.*$", "");
    }
}
