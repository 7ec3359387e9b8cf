/*
 * Drives one general-purpose node through its whole lifecycle against a live Docker host, checking
 * both the REST answers and the container's own inspected state. The image is pulled once before
 * the test runs. Batch operations post an array of ids and are checked by done, while single-node
 * PUT calls are checked through their isSucceed flag by put or assertRefused. Each state change is
 * awaited twice, first through awaitNode for the status the service reports and then through
 * awaitContainer for the Docker state, because the two need not change together. The steps are
 * ordered: resizing needs a stopped node, enabling thresholds starts it again, and deletion comes
 * last.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Nodes;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job: the lifecycle of a node (a Docker container): pause, resume, stop, resize, start, restart, thresholds,
 * delete; what Docker does not support.
 */
public class NodeLifecycleIT {

    @BeforeClass
    public static void pullGeneralImage() throws Exception {
        Nodes.pull(Nodes.GENERAL_IMAGE, Nodes.GENERAL_TAG);
    }

    @Test
    public void aNodeGoesThroughItsLifecycle() throws Exception {
        Client admin = Client.admin();
        JSONObject node = Nodes.createAndWait(admin, "general", Nodes.name("life"), "GENERAL");
        String id = node.getString("id");
        String uuid = node.getString("uuid");
        String[] ids = {id};

        done(admin.post(Nodes.NODES + "/paused.json", ids), id);
        Nodes.awaitNode(admin, id, Nodes.status("PAUSED"));
        awaitContainer(uuid, "paused");
        // A second pause of the node that is already paused still answers 200, but with a failure
        // entry whose message names the Pause operation.
        JSONObject refused = admin.post(Nodes.NODES + "/paused.json", ids).expect(200).object();
        assertEquals("The current environment does not support the [Pause] operation",
                refused.getJSONArray("failures").getJSONObject(0).getString("msg"));
        done(admin.post(Nodes.NODES + "/resumed.json", ids), id);
        Nodes.awaitNode(admin, id, Nodes.status("RUNNING"));
        awaitContainer(uuid, "running");

        // the size of a node changes only while it is stopped
        JSONObject size = new JSONObject();
        size.put("cpu", 2);
        size.put("memory", 4);
        // The node is running here, so the resize is refused; the same body succeeds once the node
        // has stopped.
        JSONObject resized = admin.put(Nodes.NODES + "/" + id + "/modifynodeinfo.json", size).expect(200).object();
        assertFalse(resized.getBooleanValue("isSucceed"));
        assertEquals("The node is stopped; its configuration cannot be changed", resized.getString("msg"));
        done(admin.post(Nodes.NODES + "/stopped.json", ids), id);
        Nodes.awaitNode(admin, id, Nodes.status("STOPPED"));
        awaitContainer(uuid, "exited");
        assertTrue(admin.put(Nodes.NODES + "/" + id + "/modifynodeinfo.json", size).expect(200).object()
                .getBooleanValue("isSucceed"));
        node = Nodes.node(admin, id);
        assertEquals(2, node.getIntValue("cpu"));
        assertEquals(4, node.getIntValue("memory"));
        assertEquals("STOPPED", node.getString("nodeStatus"));
        JSONObject hostConfig = Nodes.container(uuid).getJSONObject("HostConfig");
        // Memory 4 becomes 4L << 30 = 4294967296 bytes in the container's HostConfig, and cpu 2
        // becomes a CpusetCpus list with two comma-separated entries.
        assertEquals(4L << 30, hostConfig.getLongValue("Memory"));
        assertEquals(2, hostConfig.getString("CpusetCpus").split(",").length);

        done(admin.post(Nodes.NODES + "/started.json", ids), id);
        Nodes.awaitNode(admin, id, Nodes.status("RUNNING"));
        awaitContainer(uuid, "running");
        String startedAt = startedAt(uuid);
        done(admin.post(Nodes.NODES + "/restart.json", ids), id);
        // A restart is detected by the container's StartedAt timestamp changing, polled up to 100
        // times at 100 ms (about 10 s), because the status alone stays RUNNING across a restart.
        for (int i = 0; i < 100 && startedAt.equals(startedAt(uuid)); i++) {
            Thread.sleep(100);
        }
        assertNotEquals(startedAt, startedAt(uuid));
        Nodes.awaitNode(admin, id, Nodes.status("RUNNING"));

        // thresholds of CPU usage; enabling them starts a stopped node
        JSONObject threshold = new JSONObject();
        threshold.put("maxUsage", 80);
        threshold.put("minUsage", 20);
        assertTrue(put(admin, id + "/threshold", threshold));
        assertEquals(80.0, Nodes.node(admin, id).getJSONObject("thresholdEntity").getDoubleValue("maxUsage"), 0.01);
        threshold.put("maxUsage", 10);
        // A maxUsage of 10 below the minUsage of 20 is refused, and the stored maxUsage stays 80.
        assertFalse(put(admin, id + "/threshold", threshold));
        assertEquals(80.0, Nodes.node(admin, id).getJSONObject("thresholdEntity").getDoubleValue("maxUsage"), 0.01);
        done(admin.post(Nodes.NODES + "/stopped.json", ids), id);
        Nodes.awaitNode(admin, id, Nodes.status("STOPPED"));
        // The node is stopped first so the test can show that enabling the threshold starts it
        // again.
        assertTrue(put(admin, id + "/threshold/enable", ""));
        node = Nodes.awaitNode(admin, id, Nodes.status("RUNNING"));
        assertEquals("ENABLED", node.getJSONObject("thresholdEntity").getString("thresholdStatus"));
        assertTrue(put(admin, id + "/threshold/disable", ""));
        assertEquals("DISABLED", Nodes.node(admin, id).getJSONObject("thresholdEntity").getString("thresholdStatus"));

        // what Docker does not have
        assertRefused(admin.put(Nodes.NODES + "/" + id + "/attachgpu.json", ""), "No available GPU");
        assertRefused(admin.put(Nodes.NODES + "/" + id + "/detachgpu.json", ""), "Not supported");
        assertRefused(admin.put(Nodes.NODES + "/" + id + "/associatefloatip.json", ""), "Not supported");
        assertRefused(admin.put(Nodes.NODES + "/" + id + "/disassociatefloatip.json", ""), "Not supported");
        // No console URL exists for a container, so the body is an empty string rather than an
        // error.
        assertEquals("", admin.get(Nodes.NODES + "/" + id + "/vncUrl.json").body);
        JSONObject existing = new JSONObject();
        existing.put("ip", "10.255.255.1");
        existing.put("resourceType", "GENERAL");
        assertRefused(admin.post(Nodes.NODES + "/addNodeInfo.json", existing), "Not supported");
        JSONObject vm = admin.get(Nodes.NODES + "/" + id + "/getVirtualizationName.json").expect(200).object();
        assertEquals(node.getString("hostName"), vm.getString("name"));
        assertEquals("RUNNING", vm.getString("status"));
        // only imported nodes are removed (without deleting their machine)
        JSONObject removed = admin.post(Nodes.NODES + "/remove.json", ids).expect(200).object();
        assertEquals("The current environment does not support the [Remove node] operation",
                removed.getJSONArray("failures").getJSONObject(0).getString("msg"));

        // another user neither removes nor deletes a node
        String stranger = "itlife" + System.nanoTime();
        admin.createUser(stranger, "secret");
        Client user = Client.login(stranger, "secret");
        user.post(Nodes.NODES + "/remove.json", ids).expect(403);
        user.post(Nodes.NODES + "/deleted.json", ids).expect(403);
        // The forbidden remove and delete must leave the node untouched, still running.
        assertEquals("RUNNING", Nodes.node(admin, id).getString("nodeStatus"));

        Nodes.delete(admin, id);
        // After deletion, inspecting the container gives null, so the Docker container is gone as
        // well.
        assertNull(Nodes.container(uuid));
        JSONObject gone = admin.post(Nodes.NODES + "/deleted.json", ids).expect(200).object();
        // A second delete of the same id is reported as a failure that carries that id.
        assertEquals(id, gone.getJSONArray("failures").getJSONObject(0).getString("id"));
    }

    /**
     * Checks a batch answer: status 200, an empty failures array (the whole JSON is the assertion
     * message), and the given id in the first success entry.
     */
    private static void done(Client response, String id) {
        JSONObject result = response.expect(200).object();
        JSONArray success = result.getJSONArray("success");
        assertEquals(result.toJSONString(), 0, result.getJSONArray("failures").size());
        assertEquals(id, success.getJSONObject(0).getString("id"));
    }

    /**
     * Builds NODES/path.json, so id + "/threshold/enable" becomes
     * NODES/<id>/threshold/enable.json, and returns the isSucceed flag of the 200 answer.
     */
    private static boolean put(Client admin, String path, Object body) throws Exception {
        return admin.put(Nodes.NODES + "/" + path + ".json", body).expect(200).object().getBooleanValue("isSucceed");
    }

    /**
     * Asserts a 200 answer with isSucceed false and exactly the given message, printing the whole
     * JSON if the flag is true.
     */
    private static void assertRefused(Client response, String message) {
        JSONObject result = response.expect(200).object();
        assertFalse(result.toJSONString(), result.getBooleanValue("isSucceed"));
        assertEquals(message, result.getString("msg"));
    }

    private static String startedAt(String uuid) throws Exception {
        return Nodes.container(uuid).getJSONObject("State").getString("StartedAt");
    }

    /**
     * Polls the Docker state (such as paused, running or exited) up to 100 times at 100 ms, then
     * asserts it, so a timeout reports the last state seen.
     */
    private static void awaitContainer(String uuid, String state) throws Exception {
        for (int i = 0; i < 100 && !state.equals(Nodes.state(uuid)); i++) {
            Thread.sleep(100);
        }
        assertEquals(state, Nodes.state(uuid));
    }
}
