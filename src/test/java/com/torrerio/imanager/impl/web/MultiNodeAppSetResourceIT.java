/*
 * Runs a multi-node app set through its whole life on a one-node swarm. A label is set on the
 * swarm node, and the registry address is shown to control whether a hadoop set validates. A
 * hadoop stack is created and its datanode service is scaled to two replicas. That service is then
 * redeployed, and every task container must be new. Three creations with a clashing name, a
 * clashing port or an oversized count must leave no set and no extra services. The finally block
 * deletes the set and restores the node's labels and the registry address saved at the start.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.AppSets;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Nodes;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Multi-node app sets (/web/api/appset/multinode) on the Docker Engine stand-in's one-node swarm: the swarm and its
 * node's labels and port, the registry, a stack of the shipped type "hadoop" deployed, listed, scaled, redeployed and
 * removed by the docker CLI run in iManager's container, and the creations that are refused.
 */
public class MultiNodeAppSetResourceIT {

    private static final String MULTI = AppSets.MULTI;
    /**
     * The swarm node is expected to report the same port as the Docker address the tests use.
     */
    private static final int DOCKER_PORT = URI.create(Nodes.DOCKER).getPort();

    @Test
    public void aStackIsDeployedOnTheSwarmListedScaledRedeployedAndRemoved() throws Exception {
        Client admin = Client.admin();
        JSONObject node = AppSets.swarm(admin);
        AppSets.cleanUp(admin);
        String nodePath = MULTI + "/nodes/" + node.getString("id");
        // The node's labels and the registry address are saved before anything changes, so the
        // finally block can put both back.
        JSONObject labels = node.getJSONObject("labels");
        assertEquals(DOCKER_PORT, node.getIntValue("port"));
        assertEquals("127.0.0.1", node.getString("ip"));

        String registry = admin.get(MULTI + "/registry.json").expect(200).object().getString("address");
        String name = AppSets.name("multi");
        // Both start as null; the finally block deletes the set only when creation returned an id.
        String id = null;
        String stack = null;
        try {
            JSONObject role = new JSONObject();
            role.put("role", "hdfs");
            admin.put(nodePath + "/updateLabels.json", role).expect(200);
            assertEquals("hdfs", admin.get(nodePath + ".json").expect(200).object().getJSONObject("labels")
                    .getString("role"));
            // isFilter=true lists exactly one node, the swarm's only node.
            assertEquals(1, admin.get(MULTI + "/nodes.json?isFilter=true").expect(200).array().size());
            // Port 1 is refused with 500.
            admin.put(nodePath + "/updatePort.json", 1).expect(500);

            JSONObject registryInfo = new JSONObject();
            registryInfo.put("address", "127.0.0.1:1");
            // Storing a registry address that does not answer is accepted, but validating type
            // hadoop then fails with 500; once the saved address is restored, validation succeeds.
            admin.put(MULTI + "/registry.json", registryInfo).expect(200);
            admin.put(MULTI + "/validate.json?type=hadoop", "{}").expect(500);
            registryInfo.put("address", registry);
            admin.put(MULTI + "/registry.json", registryInfo).expect(200);
            assertTrue(admin.put(MULTI + "/validate.json?type=hadoop", "{}").expect(200).object()
                    .getBooleanValue("isSucceed"));

            JSONObject created = admin.post(MULTI + "/create.json?type=hadoop",
                    AppSets.multiRequest(name, 45080, 1, "role=hdfs")).expect(200).object();
            id = created.getString("resultId");
            JSONObject set = AppSets.find(admin, MULTI, name);
            assertNotNull(set);
            assertTrue(set.toJSONString(), set.getBooleanValue("oK"));
            // The set must be reported as OK and publish exactly one address, port 45080 on
            // 127.0.0.1.
            assertEquals(Collections.singletonList("http://127.0.0.1:45080"), set.getJSONArray("addressList"));
            // Swarm services are named after the set's name plus "_" and the service, so the name
            // reported by the set is used, not the requested one.
            stack = set.getString("name");
            JSONArray services = AppSets.services(stack + "_");
            // Two services are expected, and the namenode image must be referenced through the
            // registry address.
            assertEquals(2, services.size());
            assertTrue(services.toJSONString(), services.toJSONString().contains(registry + "/bde2020/hadoop-namenode"));

            // Scaling datanode to num=2 must show both the wanted and the counted replicas as 2.
            admin.put(MULTI + "/scale.json?id=" + id + "&containerName=" + stack + "_datanode&num=2", "{}").expect(200);
            JSONObject datanode = item(admin, id, stack + "_datanode");
            assertEquals(2, datanode.getIntValue("replicatedSum"));
            assertEquals(2, datanode.getIntValue("replicatedCount"));
            assertEquals("http://127.0.0.1:45080", item(admin, id, stack + "_namenode").getJSONArray("appSetItemUrls")
                    .getJSONObject(0).getString("address"));

            // Redeploying must replace every datanode task container. removeAll returns true only
            // if some old id is still present, so false means none of the old ones is left.
            List<String> before = AppSets.taskContainers(stack + "_datanode");
            admin.post(MULTI + "/container/deploy.json?id=" + id + "&containerName=" + stack + "_datanode", "{}")
                    .expect(200);
            List<String> after = AppSets.taskContainers(stack + "_datanode");
            assertEquals(2, after.size());
            assertFalse(after.toString(), after.removeAll(before));

            String refused = AppSets.name("refused");
            // The service count before the refused creations; it must be unchanged after all
            // three.
            int serviceCount = AppSets.services("").size();
            // Each of these is refused with 500: a name already used, the port 45080 already
            // taken, and 100000 as the count argument.
            admin.post(MULTI + "/create.json?type=hadoop", AppSets.multiRequest(name, 45081, 1, null)).expect(500);
            admin.post(MULTI + "/create.json?type=hadoop", AppSets.multiRequest(refused, 45080, 1, null)).expect(500);
            admin.post(MULTI + "/create.json?type=hadoop", AppSets.multiRequest(refused, 45082, 100000, null))
                    .expect(500);
            assertNull(AppSets.find(admin, MULTI, refused));
            assertEquals(serviceCount, AppSets.services("").size());
        } finally {
            if (id != null) {
                // Deletion reports the deleted set's id under success.
                JSONObject deleted = admin.post(MULTI + "/deleted.json", new String[] {id}).expect(200).object();
                assertEquals(id, deleted.getJSONArray("success").getJSONObject(0).getString("id"));
            }
            admin.put(nodePath + "/updateLabels.json", labels).expect(200);
            JSONObject original = new JSONObject();
            original.put("address", registry);
            admin.put(MULTI + "/registry.json", original).expect(200);
        }
        // Runs after the finally block, so the set and every service with the stack prefix must be
        // gone.
        assertNull(AppSets.find(admin, MULTI, name));
        assertEquals(0, AppSets.services(stack + "_").size());
    }

    /**
     * Searches the set's items for the service by exact name; if none matches, the AssertionError
     * lists all the items.
     */
    private static JSONObject item(Client admin, String id, String service) throws Exception {
        JSONArray items = admin.get(MULTI + "/" + id + ".json").expect(200).object().getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            if (service.equals(items.getJSONObject(i).getString("name"))) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError(service + " not in " + items);
    }
}
