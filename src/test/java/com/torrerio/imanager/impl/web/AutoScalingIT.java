/*
 * A single test builds an nginx node with one location over two servers, plus a two-node cluster,
 * and waits for all four creation tasks. It loads server A and the cluster member to 100. It then
 * stops server B and the member, so that enabling a low threshold has to start them again. After
 * that it idles A under a high threshold until one of the location's nodes stops. threshold and
 * enable hide the two response shapes, and awaitCpu makes sure the load is visible before any
 * threshold acts on it.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Nodes;

import org.junit.Test;

/**
 * Job: CPU-driven auto-scaling. Above the maximum of its threshold an nginx location or a cluster starts a stopped
 * node of its own; below the minimum a location stops one of its running nodes. Loads are the ones the Docker Engine
 * stand-in simulates (POST /stub/containers/{id}/load); a check runs when a threshold is enabled, then every minute.
 */
public class AutoScalingIT {

    private static final String NGINX = "/icloud/api/nginx";

    @Test
    public void locationsAndClustersStartAndStopTheirNodesByLoad() throws Exception {
        Client admin = Client.admin();
        String nginxName = Nodes.name("scaling-nginx");
        String aName = Nodes.name("scaling-a");
        String bName = Nodes.name("scaling-b");
        String clusterName = Nodes.name("scaling-cluster");
        JSONObject nginxTask = Nodes.create(admin, "nginx/created", nginxName, "NGINX");
        JSONObject a = Nodes.create(admin, "server", aName, "SERVER");
        JSONObject b = Nodes.create(admin, "server", bName, "SERVER");
        JSONObject setting = new JSONObject();
        setting.put("nodeName", clusterName);
        setting.put("nodeSpec", "SMALL");
        setting.put("nodeCount", 2);
        // Only the cluster request goes out with Nodes.host() as its host. Resetting to null
        // returns later requests to the client's default.
        admin.host(Nodes.host());
        String clusterTask = admin.post(Nodes.NODES + "/cluster.json", setting).expect(200).object()
                .getString("resultId");
        admin.host(null);
        // Every creation task must end DONE before the nodes are looked up by name.
        for (String task : new String[] {nginxTask.getString("taskId"), a.getString("taskId"), b.getString("taskId"),
                clusterTask}) {
            assertEquals("DONE", Nodes.awaitTask(admin, task).getString("status"));
        }
        JSONObject nodeA = Nodes.byName(admin, aName);
        JSONObject nodeB = Nodes.byName(admin, bName);
        JSONObject master = Nodes.byName(admin, clusterName);
        // The cluster's second node is named after the cluster with a "-1" suffix.
        JSONObject member = Nodes.byName(admin, clusterName + "-1");
        // Loads are set on the container uuid, not on the node id.
        Nodes.load(nodeA.getString("uuid"), 100);
        Nodes.load(member.getString("uuid"), 100);

        JSONObject domain = new JSONObject();
        domain.put("nginxNodeId", Nodes.byName(admin, nginxName).getIntValue("id"));
        domain.put("serverName", "it-scaling.example");
        domain.put("port", "8083");
        JSONObject location = NginxProxyIT.location("scaling", "round_robin", a.getString("resultId"), "1");
        location.put("serverEntities", new JSONObject[] {NginxProxyIT.serverEntity(a.getString("resultId"), "1"),
                NginxProxyIT.serverEntity(b.getString("resultId"), "1")});
        domain.put("locationEntities", new JSONObject[] {location});
        assertTrue(admin.post(NGINX + "/domain.json", domain).expect(200).object().getBooleanValue("success"));
        // The domain call answers only success, so the location id is read back from the domain
        // list of the nginx node.
        String locationId = admin.get(NGINX + "/domainsbyid.json?nodeid=" + domain.getString("nginxNodeId"))
                .expect(200).array().getJSONObject(0).getJSONArray("locationEntities").getJSONObject(0)
                .getString("id");

        // usages are kept as they are given
        assertFalse(threshold(admin, NGINX + "/" + locationId, 90, 10));
        assertTrue(threshold(admin, NGINX + "/" + locationId, 10.5, 80.9));
        JSONObject stored = admin.get(NGINX + "/location.json?locationid=" + locationId).expect(200).object()
                .getJSONObject("thresholdEntity");
        assertEquals(80.9, stored.getDoubleValue("maxUsage"), 0.001);
        assertEquals(10.5, stored.getDoubleValue("minUsage"), 0.001);

        // a loaded location and a loaded cluster start their stopped nodes
        awaitCpu(admin, nodeA.getString("id"), 90);
        awaitCpu(admin, member.getString("id"), 90);
        // Each of the location and the cluster now has one loaded running node and one stopped
        // node. A maximum of 8 is far below the load of 100, so enabling should start the stopped
        // ones.
        admin.post(Nodes.NODES + "/stopped.json", new String[] {nodeB.getString("id"), member.getString("id")})
                .expect(200);
        Nodes.awaitNode(admin, nodeB.getString("id"), Nodes.status("STOPPED"));
        Nodes.awaitNode(admin, member.getString("id"), Nodes.status("STOPPED"));
        assertTrue(threshold(admin, NGINX + "/" + locationId, 0, 8));
        assertTrue(enable(admin, NGINX + "/" + locationId));
        assertTrue(threshold(admin, Nodes.NODES + "/" + master.getString("id"), 0, 8));
        assertTrue(enable(admin, Nodes.NODES + "/" + master.getString("id")));
        Nodes.awaitNode(admin, nodeB.getString("id"), Nodes.status("RUNNING"));
        Nodes.awaitNode(admin, member.getString("id"), Nodes.status("RUNNING"));
        assertEquals("running", Nodes.state(nodeB.getString("uuid")));
        assertEquals("running", Nodes.state(member.getString("uuid")));

        // an idle location stops one of its nodes
        Nodes.load(nodeA.getString("uuid"), 1);
        assertTrue(threshold(admin, NGINX + "/" + locationId, 99, 100));
        assertTrue(admin.put(NGINX + "/" + locationId + "/threshold/disable.json", "").expect(200).object()
                .getBooleanValue("success"));
        assertTrue(enable(admin, NGINX + "/" + locationId));
        // Either node of the location may be the one stopped. The loop ends on the first one seen
        // STOPPED, polling every 500 ms for up to 90 seconds.
        long end = System.currentTimeMillis() + 90000L;
        while (!"STOPPED".equals(Nodes.node(admin, nodeA.getString("id")).getString("nodeStatus"))
                && !"STOPPED".equals(Nodes.node(admin, nodeB.getString("id")).getString("nodeStatus"))) {
            if (System.currentTimeMillis() > end) {
                fail("no node of the location was stopped");
            }
            Thread.sleep(500);
        }
        // The location answers "success" and the node answers "isSucceed", so each is read
        // directly here.
        assertTrue(admin.put(NGINX + "/" + locationId + "/threshold/disable.json", "").expect(200).object()
                .getBooleanValue("success"));
        assertTrue(admin.put(Nodes.NODES + "/" + master.getString("id") + "/threshold/disable.json", "")
                .expect(200).object().getBooleanValue("isSucceed"));

        // The services are deleted by their resultId and the nodes by their id. The test then
        // waits until A and B no longer exist.
        admin.post("/web/api/service/deleted.json", new String[] {a.getString("resultId"), b.getString("resultId")})
                .expect(200);
        Nodes.delete(admin, Nodes.byName(admin, nginxName).getString("id"), master.getString("id"),
                member.getString("id"));
        Nodes.awaitNode(admin, nodeA.getString("id"), n -> n == null);
        Nodes.awaitNode(admin, nodeB.getString("id"), n -> n == null);
    }

    /**
     * Location endpoints report "success" and node endpoints report "isSucceed". containsKey
     * chooses whichever key the response carries.
     */
    private static boolean threshold(Client admin, String path, double min, double max) throws Exception {
        JSONObject threshold = new JSONObject();
        threshold.put("metricType", "CPU");
        threshold.put("minUsage", min);
        threshold.put("maxUsage", max);
        JSONObject result = admin.put(path + "/threshold.json", threshold).expect(200).object();
        return result.containsKey("success") ? result.getBooleanValue("success") : result.getBooleanValue("isSucceed");
    }

    private static boolean enable(Client admin, String path) throws Exception {
        JSONObject result = admin.put(path + "/threshold/enable.json", "").expect(200).object();
        return result.containsKey("success") ? result.getBooleanValue("success") : result.getBooleanValue("isSucceed");
    }

    /** Waits until the node's last three CPU samples reach the load. */
    private static void awaitCpu(Client admin, String nodeId, double load) throws Exception {
        // Every returned sample must reach the load. For example, [95, 88, 92] against 90 fails
        // because of the 88, while an empty series counts as loaded. The wait gives up after 60
        // seconds with the values in the message.
        long end = System.currentTimeMillis() + 60000L;
        while (true) {
            JSONArray values = admin.get(Nodes.NODES + "/" + nodeId + "/performance.json?type=CPU&count=3")
                    .expect(200).object().getJSONArray("yValues").getJSONArray(0);
            boolean loaded = true;
            for (int i = 0; i < values.size(); i++) {
                loaded &= values.getDoubleValue(i) >= load;
            }
            if (loaded) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("node " + nodeId + " did not reach " + load + "% CPU: " + values);
            }
            Thread.sleep(1000);
        }
    }
}
