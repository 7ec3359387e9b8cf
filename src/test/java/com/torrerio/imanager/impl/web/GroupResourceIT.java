/*
 * Drives a group of services through the web API from start to end. A server service backed by a
 * node and a portal service that is only registered by address both join one group, and stop,
 * start and restart are sent for the group. The node's container follows each command, while the
 * registered service comes back as a failure. Each step waits for the node status the previous one
 * produced. The StartedAt read after the start is the value the restart is checked against. The
 * test ends by renaming and deleting the group, deleting both services and waiting until the node
 * is gone.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Monitoring;
import com.torrerio.imanager.it.Nodes;

import org.junit.Test;

/**
 * Job: groups of services and nodes, whose members are stopped, started and restarted together: a service on a node
 * made by iManager through its node, a service only registered by its address not at all.
 */
public class GroupResourceIT {

    /**
     * Base path of the group API; each call below appends an id or sub-path and ".json".
     */
    private static final String GROUP = "/web/api/group";

    @Test
    public void theMembersOfAGroupAreStoppedStartedAndRestartedTogether() throws Exception {
        Client admin = Client.admin();
        String serverName = Nodes.name("grouped");
        // The response carries both a task id, awaited below, and the new service's id (resultId);
        // the node is looked up by name only after the task is DONE, so that lookup finds it.
        JSONObject server = Nodes.create(admin, "server", serverName, "SERVER");
        // The name suffix is nanoTime modulo 100000, at most five digits, so names from repeated
        // runs seldom clash.
        String portalApp = Monitoring.register(admin, Monitoring.PREFIX + "group-portal-" + System.nanoTime() % 100000,
                "iPortal", "http://127.0.0.1:8190/iportal");
        assertEquals("DONE", Nodes.awaitTask(admin, server.getString("taskId")).getString("status"));
        String serverApp = server.getString("resultId");
        JSONObject node = Nodes.byName(admin, serverName);

        // The server must be offered as an available member before it joins, and must be gone from
        // that list once it is a member (checked a few lines below).
        String available = admin.get(GROUP + "/availableMembers.json").expect(200).body;
        assertTrue(available, available.contains(serverName));
        JSONObject group = new JSONObject();
        group.put("name", "it-group");
        JSONObject added = admin.post(GROUP + ".json", group).expect(200).object();
        assertTrue(added.getBooleanValue("isSucceed"));
        String groupId = added.getString("resultId");
        // Members are addressed by service id with type App, not by node id; member() parses the
        // id as a long, so a non-numeric id throws NumberFormatException here.
        JSONObject[] members = {member(serverApp), member(portalApp)};
        admin.put(GROUP + "/" + groupId + "/members.json", members).expect(200);
        // Exactly the two members just put are expected back, one of them found by the server's
        // node name.
        JSONArray listed = admin.get(GROUP + "/" + groupId + "/members.json").expect(200).array();
        assertEquals(2, listed.size());
        assertNotNull(Monitoring.find(listed, "name", serverName));
        assertFalse(admin.get(GROUP + "/availableMembers.json").expect(200).body.contains(serverName));

        // the service on a node stops with its node; a service only registered cannot be stopped
        JSONObject stopped = admin.post(GROUP + "/" + groupId + "/members/stopped.json", members).expect(200).object();
        // Success and failure are reported per member. The success entry carries the node's id
        // rather than the service id, so the stop went through the node; the registered service
        // lands in failures with its own id and the fixed message.
        assertEquals(node.getString("id"), stopped.getJSONArray("success").getJSONObject(0).getString("id"));
        assertEquals(1, stopped.getJSONArray("failures").size());
        assertEquals(portalApp, stopped.getJSONArray("failures").getJSONObject(0).getString("id"));
        assertEquals("The added resource node does not support this operation",
                stopped.getJSONArray("failures").getJSONObject(0).getString("msg"));
        // The call returns before the node has stopped, so the status is polled until STOPPED, and
        // only then is the container expected to be exited.
        Nodes.awaitNode(admin, node.getString("id"), Nodes.status("STOPPED"));
        assertEquals("exited", Nodes.state(node.getString("uuid")));
        // Only the server is sent, so failures must be empty; sending the registered service too
        // would add a failure as in the stop.
        JSONObject started = admin.post(GROUP + "/" + groupId + "/members/started.json",
                new JSONObject[] {member(serverApp)}).expect(200).object();
        assertEquals(0, started.getJSONArray("failures").size());
        Nodes.awaitNode(admin, node.getString("id"), Nodes.status("RUNNING"));
        // The status is RUNNING both before and after a restart, so the container's StartedAt is
        // kept to prove that the restart really happened: it must differ afterwards.
        String startedAt = Nodes.container(node.getString("uuid")).getJSONObject("State").getString("StartedAt");
        JSONObject restarted = admin.post(GROUP + "/" + groupId + "/members/restart.json",
                new JSONObject[] {member(serverApp)}).expect(200).object();
        assertEquals(1, restarted.getJSONArray("success").size());
        Nodes.awaitNode(admin, node.getString("id"), Nodes.status("RUNNING"));
        assertNotEquals(startedAt, Nodes.container(node.getString("uuid")).getJSONObject("State")
                .getString("StartedAt"));

        // only members of the group
        admin.post(GROUP + "/" + groupId + "/members/stopped.json", new JSONObject[] {member("999999")});
        assertEquals(admin.body, 500, admin.status);

        group.put("name", "it-group-renamed");
        admin.put(GROUP + "/" + groupId + ".json", group).expect(200);
        assertEquals("it-group-renamed", admin.get(GROUP + "/" + groupId + ".json").expect(200).object()
                .getString("name"));
        // Group deletion takes numeric ids, hence the long array; afterwards the group's id must
        // be missing from the list.
        admin.post(GROUP + "/deleted.json", new long[] {Long.parseLong(groupId)}).expect(200);
        assertNull(Monitoring.find(Monitoring.list(admin, GROUP + ".json"), "id", groupId));

        // Deleting the node-backed service also removes its node; the predicate n == null waits
        // until the lookup finds nothing.
        admin.post("/web/api/service/deleted.json", new String[] {serverApp, portalApp}).expect(200);
        Nodes.awaitNode(admin, node.getString("id"), n -> n == null);
    }

    private static JSONObject member(String appId) {
        JSONObject member = new JSONObject();
        member.put("id", Long.parseLong(appId));
        member.put("type", "App");
        return member;
    }
}
