/*
 * Integration tests for the node inventory, run against the live node endpoints with an admin
 * Client and real GENERAL nodes. The tests check that a created node shows up in the listings, in
 * the per-type statistics, and in the available and expiring resources, and that its performance
 * series carry load. The private helpers each send one GET, require status 200, and either pull
 * out a JSON array (a page's list, the expiring nodes, the first performance series) or reduce it
 * (the statistics count for a type, the ids of a list). The second test sets up a parent and a
 * child department, each with one member, creates three nodes, and checks which of them the parent
 * member can read. A finally block removes everything it created.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Nodes;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job: the inventory of nodes (lists, counts, available and expiring resources) and the real-time performance of
 * their machines.
 */
public class NodeInventoryIT {

    /**
     * Runs once before the tests of this class, so each node creation finds the general image
     * already pulled.
     */
    @BeforeClass
    public static void pullGeneralImage() throws Exception {
        Nodes.pull(Nodes.GENERAL_IMAGE, Nodes.GENERAL_TAG);
    }

    @Test
    public void nodesAreListedCountedAndMeasured() throws Exception {
        Client admin = Client.admin();
        // A baseline, because nodes from other tests or runs may already exist; the later checks
        // expect this value plus one while the node lives and exactly this value after it is
        // deleted.
        int general = count(admin, "GENERAL");
        String name = Nodes.name("inventory");
        JSONObject node = Nodes.createAndWait(admin, "general", name, "GENERAL");
        String id = node.getString("id");
        String uuid = node.getString("uuid");

        assertTrue(ids(Nodes.all(admin)).contains(id));
        assertTrue(ids(page(admin, "/general.json")).contains(id));
        // The per-type listings filter by resource type, so a GENERAL node must be absent from the
        // server page.
        assertFalse(ids(page(admin, "/server.json")).contains(id));
        assertEquals(name, Nodes.node(admin, id).getString("nodeName"));
        assertEquals(general + 1, count(admin, "GENERAL"));
        assertTrue(ids(page(admin, "/availableresource.json")).contains(id));
        assertEquals("[]", admin.get(Nodes.NODES + "/getAddress.json?nodeIds=" + id).expect(200).body);

        // a node hired for 10 days expires within 30 days, not within 5
        assertFalse(ids(expiring(admin, 30)).contains(id));
        // The body repeats the node's current cpu and memory alongside hireDays, so the request
        // asks for the same size with a new hire period.
        JSONObject hire = new JSONObject();
        hire.put("hireDays", 10);
        hire.put("cpu", node.getIntValue("cpu"));
        hire.put("memory", node.getIntValue("memory"));
        assertTrue(admin.put(Nodes.NODES + "/" + id + "/modifynodeinfo.json", hire).expect(200).object()
                .getBooleanValue("isSucceed"));
        // Ten days of hire falls inside a 30-day window (10 ≤ 30) but outside a 5-day one, so the
        // node appears only in the first query.
        assertTrue(ids(expiring(admin, 30)).contains(id));
        assertFalse(ids(expiring(admin, 5)).contains(id));

        // the monitor samples the machine's load every 5 seconds; the newest samples come last
        Nodes.load(uuid, 60);
        // Polls up to 120 times, 500 ms apart (about 60 s), asking for 4 samples; index 3 is the
        // newest. The loop stops once it is within 5 of the 60 % load, for example 57.3.
        JSONArray cpu = null;
        for (int i = 0; i < 120; i++) {
            cpu = performance(admin, id, "CPU", 4);
            if (Math.abs(cpu.getDoubleValue(3) - 60) < 5) {
                break;
            }
            Thread.sleep(500);
        }
        // The series is the failure message, so a miss shows every sample; after a timeout cpu
        // holds the last series fetched.
        assertEquals(cpu.toJSONString(), 60, cpu.getDoubleValue(3), 5);
        JSONObject performance = admin.get(Nodes.NODES + "/" + id + "/performance.json?type=CPU&count=4").expect(200)
                .object();
        // The first legend of the CPU series is labelled with the node's IP.
        assertEquals(node.getString("ip"), performance.getJSONArray("legends").getJSONObject(0).getString("label"));
        assertTrue(performance(admin, id, "RAM", 4).getDoubleValue(3) > 0);
        // Asking for zero samples must yield an empty series rather than an error.
        assertEquals(0, performance(admin, id, "CPU", 0).size());

        Nodes.delete(admin, id);
        assertEquals(general, count(admin, "GENERAL"));
    }

    /**
     * Checks read access by department: a member of the parent department can read by id the nodes
     * owned in its own department and in the child department, but it gets the same answer for an
     * unowned node as for an id that does not exist.
     */
    @Test
    public void aDepartmentMemberReadsByIdTheNodesOfItsDepartmentAndThoseBelowOnly() throws Exception {
        Client admin = Client.admin();
        // A nanoTime suffix keeps department and user names unique across runs.
        String name = "inventory-dep" + System.nanoTime();
        int parent = admin.createDepartment(name, 0);
        int child = admin.createDepartment(name + "-child", parent);
        String reader = "reader" + System.nanoTime();
        String below = "below" + System.nanoTime();
        int[] users = {admin.createUser(reader, "secret"), admin.createUser(below, "secret")};
        admin.post("/icloud/api/departments/" + parent + "/members.json", new int[] {users[0]}).expect(200);
        admin.post("/icloud/api/departments/" + child + "/members.json", new int[] {users[1]}).expect(200);
        // Parallel to ids: the first node belongs to the parent member, the second to the child
        // member, and the third has no owner.
        String[] owners = {reader, below, null};
        String[] ids = new String[owners.length];
        try {
            for (int i = 0; i < owners.length; i++) {
                String nodeName = Nodes.name("dep" + i);
                JSONObject result = Nodes.create(admin, "general", nodeName, "GENERAL", owners[i]);
                // The node is looked up by name only after its task is DONE, so its id is settled.
                assertEquals("DONE", Nodes.awaitTask(admin, result.getString("taskId")).getString("status"));
                ids[i] = Nodes.byName(admin, nodeName).getString("id");
            }
            Client client = Client.login(reader, "secret");
            assertEquals(ids[0], Nodes.node(client, ids[0]).getString("id"));
            assertEquals(ids[1], Nodes.node(client, ids[1]).getString("id"));
            // With a page size of 1, the list holds a single entry, while total counts both nodes
            // visible to the reader and leaves out the unowned one.
            JSONObject firstPage = client.get(Nodes.NODES + "/general.json?currentPage=1&pageSize=1").expect(200).object();
            assertEquals(firstPage.toJSONString(), 1, firstPage.getJSONArray("list").size());
            assertEquals(2, firstPage.getIntValue("total"));
            // The status and body for a nonexistent id become the reference; the unowned node must
            // produce the identical string.
            String unknown = client.get(Nodes.NODES + "/999999999.json").status + client.body;
            assertEquals(unknown, client.get(Nodes.NODES + "/" + ids[2] + ".json").status + client.body);
        } finally {
            // Null entries mark nodes whose creation never finished, so only the nodes actually
            // created are deleted.
            for (String id : ids) {
                if (id != null) {
                    Nodes.delete(admin, id);
                }
            }
            // Departments are deleted through their parent id, then both users, even when an
            // assertion above failed.
            admin.post("/web/api/departments/deleted.json", new String[] {String.valueOf(parent)}).expect(200);
            admin.post("/web/api/users/deleted.json", new String[] {String.valueOf(users[0]), String.valueOf(users[1])})
                    .expect(200);
        }
    }

    /**
     * The first array of yValues, holding count samples of the given type in the order the
     * endpoint returns them.
     */
    private static JSONArray performance(Client admin, String id, String type, int count) throws Exception {
        return admin.get(Nodes.NODES + "/" + id + "/performance.json?type=" + type + "&count=" + count).expect(200)
                .object().getJSONArray("yValues").getJSONArray(0);
    }

    private static JSONArray page(Client admin, String path) throws Exception {
        return admin.get(Nodes.NODES + path).expect(200).object().getJSONArray("list");
    }

    /**
     * This endpoint answers with a bare array, not a page object with a list.
     */
    private static JSONArray expiring(Client admin, int days) throws Exception {
        return admin.get(Nodes.NODES + "/expireresource.json?days=" + days).expect(200).array();
    }

    /**
     * Scans the statistics entries for the matching type and returns 0 when no entry has it.
     */
    private static int count(Client admin, String type) throws Exception {
        for (Object item : admin.get(Nodes.NODES + "/statistics.json").expect(200).array()) {
            if (type.equals(((JSONObject) item).getString("type"))) {
                return ((JSONObject) item).getIntValue("count");
            }
        }
        return 0;
    }

    /**
     * Keeps the ids in response order, duplicates included; a node without an id adds null.
     */
    private static List<String> ids(JSONArray nodes) {
        List<String> ids = new ArrayList<>();
        for (Object node : nodes) {
            ids.add(((JSONObject) node).getString("id"));
        }
        return ids;
    }
}
