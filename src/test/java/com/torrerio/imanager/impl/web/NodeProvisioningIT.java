/*
 * Provisioning tests. Each creation request returns a taskId, which is followed through the task
 * endpoints until the task ends. The outcome is then checked in the task (status, progress,
 * steps), in its timeline, in the node record and in the Docker container. One test creates one
 * node of each of four kinds and checks that all succeed. Others make a task fail by removing its
 * container mid-start, cancel a task, and send requests that are refused before any task is
 * started. The nodes created are deleted at the end, either directly or through the services they
 * were registered with.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Nodes;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job: provision nodes (Docker containers) as tasks and follow each task to its end through /icloud/api/tasks.
 */
public class NodeProvisioningIT {

    @BeforeClass
    public static void pullGeneralImage() throws Exception {
        Nodes.pull(Nodes.GENERAL_IMAGE, Nodes.GENERAL_TAG);
    }

    @Test
    public void nodesAreProvisionedAsTasksThatCanBeFollowed() throws Exception {
        Client admin = Client.admin();
        // Each key is the creation path after the node endpoint. The values are: 0, the
        // resourceType; 1, the name prefix and an expected part of the image name; 2, the context
        // path of the single product, where null means no product and "" accepts any address,
        // since endsWith("") is always true. LinkedHashMap keeps the creation order.
        Map<String, String[]> kinds = new LinkedHashMap<>();
        kinds.put("server", new String[] {"SERVER", "iserver", "/iserver"});
        kinds.put("portal", new String[] {"PORTAL", "iportal", "/iportal"});
        kinds.put("general", new String[] {"GENERAL", "centos", null});
        kinds.put("nginx/created", new String[] {"NGINX", "nginx", ""});
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, JSONObject> results = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> kind : kinds.entrySet()) {
            String name = Nodes.name(kind.getValue()[1]);
            // All four creations are sent before any task is awaited, so the tasks overlap.
            JSONObject result = Nodes.create(admin, kind.getKey(), name, kind.getValue()[0]);
            assertTrue(result.toJSONString(), result.getBooleanValue("isSucceed"));
            names.put(kind.getKey(), name);
            results.put(kind.getKey(), result);
        }
        // servers and portals are registered as services at once
        assertNotNull(results.get("server").getString("resultId"));
        assertNotNull(results.get("portal").getString("resultId"));
        String listed = admin.get(Nodes.TASKS + ".json").expect(200).body;
        assertTrue(listed.contains(results.get("general").getString("taskId")));

        for (Map.Entry<String, String[]> kind : kinds.entrySet()) {
            String taskId = results.get(kind.getKey()).getString("taskId");
            JSONObject task = Nodes.awaitTask(admin, taskId);
            assertEquals(task.toJSONString(), "DONE", task.getString("status"));
            assertEquals(100.0, task.getDoubleValue("progress"), 0.01);
            JSONArray steps = task.getJSONArray("steps");
            // Every kind of node has exactly three task steps, and each must end DONE.
            assertEquals(3, steps.size());
            for (int i = 0; i < steps.size(); i++) {
                assertEquals(steps.getJSONObject(i).toJSONString(), "DONE", steps.getJSONObject(i).getString("status"));
            }
            JSONArray timeline = Nodes.timeline(admin, taskId);
            assertEquals("TASK_COMPLETED", timeline.getJSONObject(timeline.size() - 1).getString("messageKey"));

            JSONObject node = Nodes.byName(admin, names.get(kind.getKey()));
            assertEquals(kind.getValue()[0], node.getString("resourceType"));
            assertEquals("RUNNING", node.getString("nodeStatus"));
            assertEquals("running", Nodes.state(node.getString("uuid")));
            assertTrue(Nodes.container(node.getString("uuid")).getJSONObject("Config").getString("Image")
                    .contains(kind.getValue()[1]));
            String contextPath = kind.getValue()[2];
            JSONArray products = node.getJSONArray("productInfos");
            if (contextPath == null) {
                assertEquals(0, products.size());
            } else {
                assertEquals(1, products.size());
                assertEquals("RUNNING", products.getJSONObject(0).getString("productStatus"));
                assertTrue(products.getJSONObject(0).getString("address").endsWith(contextPath));
            }
            // The nginx key carries a /created suffix for creation, but the listing path is plain
            // nginx.
            String typePath = kind.getKey().startsWith("nginx") ? "nginx" : kind.getKey();
            String byType = admin.get(Nodes.NODES + "/" + typePath + ".json").expect(200).body;
            assertTrue(byType.contains(node.getString("uuid")));
        }

        // servers and portals go with their services
        admin.post("/web/api/service/deleted.json",
                new String[] {results.get("server").getString("resultId"), results.get("portal").getString("resultId")})
                .expect(200);
        // General and nginx nodes are deleted directly; server and portal nodes go through their
        // services above.
        Nodes.delete(admin, Nodes.byName(admin, names.get("general")).getString("id"),
                Nodes.byName(admin, names.get("nginx/created")).getString("id"));
        // Waits until each node lookup returns null; a node already gone is skipped.
        for (String kind : new String[] {"server", "portal", "general"}) {
            JSONObject node = Nodes.byName(admin, names.get(kind));
            if (node != null) {
                Nodes.awaitNode(admin, node.getString("id"), n -> n == null);
            }
        }
    }

    @Test
    public void aNodeThatCannotBeCreatedEndsFailedWithItsReason() throws Exception {
        Client admin = Client.admin();
        String name = Nodes.name("lost");
        JSONObject result = Nodes.create(admin, "general", name, "GENERAL");
        assertTrue(result.toJSONString(), result.getBooleanValue("isSucceed"));
        // the container goes away while the task waits for it to start
        JSONObject node = null;
        // Polls up to 200 × 50 ms until the node record has a uuid, that is until its container
        // exists, and then removes the container before the task finishes starting it.
        for (int i = 0; i < 200 && (node == null || node.getString("uuid") == null); i++) {
            node = Nodes.byName(admin, name);
            Thread.sleep(50);
        }
        assertNotNull(node);
        Nodes.removeContainer(node.getString("uuid"));

        JSONObject task = Nodes.awaitTask(admin, result.getString("taskId"));
        assertEquals(task.toJSONString(), "ERROR", task.getString("status"));
        // The task keeps the engine's error text, which names the missing container.
        assertTrue(task.getString("error"), task.getString("error").contains("No such container"));
        assertEquals("ERROR", task.getJSONArray("steps").getJSONObject(0).getString("status"));
        JSONArray timeline = Nodes.timeline(admin, result.getString("taskId"));
        assertEquals("TASK_FAILED", timeline.getJSONObject(timeline.size() - 1).getString("messageKey"));
        // The node record of a failed task is left in UNKNOWN state, not removed.
        assertEquals("UNKNOWN", Nodes.node(admin, node.getString("id")).getString("nodeStatus"));

        // a node that failed can be deleted
        Nodes.delete(admin, node.getString("id"));
    }

    @Test
    public void aCancelledTaskEndsCancelled() throws Exception {
        Client admin = Client.admin();
        String name = Nodes.name("cancelled");
        JSONObject result = Nodes.create(admin, "general", name, "GENERAL");
        String taskId = result.getString("taskId");
        JSONObject node = null;
        // Only the node record is needed before cancelling, so this loop does not wait for a uuid.
        for (int i = 0; i < 200 && node == null; i++) {
            node = Nodes.byName(admin, name);
            Thread.sleep(50);
        }
        assertNotNull(node);
        // names are unique among nodes and services
        JSONObject again = Nodes.create(admin, "general", name, "GENERAL");
        assertFalse(again.getBooleanValue("isSucceed"));
        assertEquals("Name(" + name + ") already exist", again.getString("msg"));

        assertTrue(admin.post(Nodes.TASKS + "/" + taskId + "/cancelled.json", "").expect(200).object()
                .getBooleanValue("isSucceed"));
        JSONObject task = Nodes.awaitTask(admin, taskId);
        assertEquals(task.toJSONString(), "CANCELLED", task.getString("status"));
        JSONArray timeline = Nodes.timeline(admin, taskId);
        assertEquals("TASK_CANCELLED", timeline.getJSONObject(timeline.size() - 1).getString("messageKey"));
        // A task that has already ended cannot be cancelled again.
        JSONObject ended = admin.post(Nodes.TASKS + "/" + taskId + "/cancelled.json", "").expect(200).object();
        assertFalse(ended.getBooleanValue("isSucceed"));

        assertEquals("UNKNOWN", Nodes.node(admin, node.getString("id")).getString("nodeStatus"));
        Nodes.delete(admin, node.getString("id"));
    }

    @Test
    public void requestsThatCannotBeProvisionedAreRefused() throws Exception {
        Client admin = Client.admin();
        // One setting is reused for all three refusals; resourceType is added only after the
        // server request.
        JSONObject setting = new JSONObject();
        setting.put("nodeName", Nodes.name("refused"));
        setting.put("nodeSpec", "SMALL");
        setting.put("nodeCount", 1);

        // nodes must reach iManager at an address other than the loopback one
        JSONObject result = admin.post(Nodes.NODES + "/server.json", setting).expect(200).object();
        assertFalse(result.getBooleanValue("isSucceed"));
        assertEquals("127.0.0.1/localhost is not supported.", result.getString("msg"));

        // a type without template, a template whose image the engine does not have
        setting.put("resourceType", "NOSUCHTYPE");
        result = admin.post(Nodes.NODES + "/general.json", setting).expect(200).object();
        assertFalse(result.getBooleanValue("isSucceed"));
        assertEquals("No template of type [NOSUCHTYPE] was found", result.getString("msg"));
        result = admin.post(Nodes.NODES + "/desktop.json", setting).expect(200).object();
        assertFalse(result.getBooleanValue("isSucceed"));
        assertEquals("Template [SuperMap iDesktop] does not exist", result.getString("msg"));

        // An unknown task id answers 404, while an unknown node id makes Nodes.node return null.
        admin.get(Nodes.TASKS + "/nosuchtask.json").expect(404);
        assertNull(Nodes.node(admin, "999999999"));
    }
}
