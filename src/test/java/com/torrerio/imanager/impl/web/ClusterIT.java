/*
 * A single test covers the lifecycle of a cluster of a master and one member. It checks the parent
 * ids and the topology, and inspects each node's iServer system file for the master and member
 * flags. A separate server then joins and leaves, and the cluster is dissolved and built again
 * from its former member. The helpers fetch the topology, find a service by name, reduce a node
 * address to host and port, and build predicates that Nodes.awaitNode polls with.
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
import com.torrerio.imanager.it.Monitoring;
import com.torrerio.imanager.it.Nodes;

import java.util.function.Predicate;

import org.junit.Test;

/**
 * Job: iServer clusters: create one of a master and its members, add and remove members, dissolve it and build it
 * again, and read its topology; the cluster settings go into each node's iServer configuration.
 */
public class ClusterIT {

    private static final String CLUSTER = Nodes.NODES + "/cluster";
    /**
     * This path inside each container is read back to check the cluster settings written into the
     * iServer configuration.
     */
    private static final String SYSTEM_XML = "/etc/icloud/SuperMapiServer/webapps/iserver/WEB-INF/iserver-system.xml";

    @Test
    public void clustersGrowShrinkDissolveAndAreBuiltAgain() throws Exception {
        Client admin = Client.admin();
        String clusterName = Nodes.name("cluster");
        String serverName = Nodes.name("member");
        JSONObject setting = new JSONObject();
        setting.put("nodeName", clusterName);
        setting.put("nodeSpec", "SMALL");
        setting.put("nodeCount", 2);
        // The host is set only for the cluster creation and cleared straight after.
        admin.host(Nodes.host());
        JSONObject created = admin.post(CLUSTER + ".json", setting).expect(200).object();
        admin.host(null);
        assertTrue(created.toJSONString(), created.getBooleanValue("isSucceed"));
        // The server is created while the cluster task is still running. Both tasks are awaited
        // afterwards.
        JSONObject server = Nodes.create(admin, "server", serverName, "SERVER");
        assertEquals("DONE", Nodes.awaitTask(admin, created.getString("resultId")).getString("status"));
        assertEquals("DONE", Nodes.awaitTask(admin, server.getString("taskId")).getString("status"));

        JSONObject master = Nodes.byName(admin, clusterName);
        JSONObject child = Nodes.byName(admin, clusterName + "-1");
        JSONObject member = Nodes.byName(admin, serverName);
        String masterId = master.getString("id");
        assertEquals("CLUSTER", master.getString("resourceType"));
        // The member created with the cluster carries the master's id as its parentId.
        assertEquals(masterId, child.getString("parentId"));
        JSONObject topology = topology(admin, masterId);
        assertTrue(topology.getBooleanValue("active"));
        // Topology addresses are host:port, so the node addresses are reduced with address()
        // before comparing.
        assertEquals(address(master), topology.getString("address"));
        assertEquals(1, topology.getJSONArray("sons").size());
        assertEquals(address(child), topology.getJSONArray("sons").getJSONObject(0).getString("address"));
        // the master runs the cluster, the members are controlled by it
        assertTrue(Containers.file(master.getString("uuid"), SYSTEM_XML).matches(
                "(?s).*<cluster>\\s*<enabled>true</enabled>\\s*<useLocal>true</useLocal>.*"));
        assertTrue(Containers.file(child.getString("uuid"), SYSTEM_XML).matches(
                "(?s).*<controllable>\\s*<enabled>true</enabled>.*"));

        // requests without nodes are refused
        assertFalse(admin.post(CLUSTER + "/" + masterId + "/members.json", new JSONObject()).expect(200).object()
                .getBooleanValue("isSucceed"));
        assertFalse(admin.post(CLUSTER + "/" + masterId + "/build.json", new String[0]).expect(200).object()
                .getBooleanValue("isSucceed"));

        // a server joins, then leaves
        JSONObject join = new JSONObject();
        join.put("childNodeId", member.getString("id"));
        assertTrue(admin.post(CLUSTER + "/" + masterId + "/members.json", join).expect(200).object()
                .getBooleanValue("isSucceed"));
        // Joining counts as done only once the server is RUNNING under the master with type
        // CLUSTER.
        Nodes.awaitNode(admin, member.getString("id"), in(masterId, "CLUSTER"));
        assertEquals(2, topology(admin, masterId).getJSONArray("sons").size());
        // a member is no service of its own: the cluster serves
        assertNull(service(admin, serverName));
        assertTrue(Containers.file(member.getString("uuid"), SYSTEM_XML).matches(
                "(?s).*<controllable>\\s*<enabled>true</enabled>.*"));
        assertTrue(admin.post(CLUSTER + "/" + masterId + "/members/removed.json", member.getString("id"))
                .expect(200).object().getBooleanValue("isSucceed"));
        // On leaving, the node returns to parent "-1" as a SERVER. A service for it then appears
        // with the node's product address.
        Nodes.awaitNode(admin, member.getString("id"), in("-1", "SERVER"));
        assertEquals(1, topology(admin, masterId).getJSONArray("sons").size());
        JSONObject service = service(admin, serverName);
        assertEquals(member.getJSONArray("productInfos").getJSONObject(0).getString("address"),
                service.getString("address"));

        // dissolved, its nodes are single servers; built again from them
        assertTrue(admin.post(CLUSTER + "/" + masterId + "/dissolve.json", "").expect(200).object()
                .getBooleanValue("isSucceed"));
        // Dissolving turns both nodes into single running servers, and the topology reports no
        // sons.
        Nodes.awaitNode(admin, child.getString("id"), in("-1", "SERVER"));
        Nodes.awaitNode(admin, masterId, in("-1", "SERVER"));
        assertEquals(0, topology(admin, masterId).getJSONArray("sons").size());
        assertTrue(admin.post(CLUSTER + "/" + masterId + "/build.json", new String[] {child.getString("id")})
                .expect(200).object().getBooleanValue("isSucceed"));
        Nodes.awaitNode(admin, child.getString("id"), in(masterId, "CLUSTER"));
        // The master itself has no parent, so only its type is awaited here.
        Nodes.awaitNode(admin, masterId, node -> node != null && "CLUSTER".equals(node.getString("resourceType")));
        JSONArray sons = topology(admin, masterId).getJSONArray("sons");
        assertEquals(1, sons.size());
        assertEquals(address(child), sons.getJSONObject(0).getString("address"));
        assertTrue(admin.get(CLUSTER + ".json").expect(200).body.contains(master.getString("uuid")));

        // Cleanup deletes the restored service and the two cluster nodes. The test ends only when
        // the former member's node no longer exists.
        admin.post("/web/api/service/deleted.json", new String[] {service.getString("id")}).expect(200);
        Nodes.delete(admin, masterId, child.getString("id"));
        Nodes.awaitNode(admin, member.getString("id"), node -> node == null);
    }

    private static JSONObject topology(Client admin, String clusterId) throws Exception {
        return admin.get(CLUSTER + "/" + clusterId + "/topology.json").expect(200).object();
    }

    /**
     * Returns null when no service has that name, which the check after joining relies on.
     */
    private static JSONObject service(Client admin, String name) throws Exception {
        return Monitoring.find(Monitoring.list(admin, "/web/api/service.json"), "name", name);
    }

    private static String address(JSONObject node) {
        return node.getJSONArray("productInfos").getJSONObject(0).getString("address")
                .replaceFirst("^https?://", "").replaceFirst("/.*$", "");
    }

    /**
     * The predicate accepts null and fails it, so awaitNode can poll before the node is listed.
     * The node must also be RUNNING, so the in-between states do not pass.
     */
    private static Predicate<JSONObject> in(String parentId, String resourceType) {
        return node -> node != null && parentId.equals(node.getString("parentId"))
                && resourceType.equals(node.getString("resourceType")) && "RUNNING".equals(node.getString("nodeStatus"));
    }
}
