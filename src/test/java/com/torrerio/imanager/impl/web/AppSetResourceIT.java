/*
 * A single test takes a hadoop set through its whole life. It lists the types and reads the port
 * rule, creates the set, and stops, starts and restarts it while comparing the running flag with
 * the container state. It then scales the data nodes, reads logs, and tries creations that must be
 * refused by duplicate name, duplicate port or an out-of-range port. Deletion in finally always
 * runs, and then neither the set nor its name node container may remain.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.AppSets;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Nodes;

import java.util.List;

import org.junit.Test;

/**
 * Single-node app sets (/web/api/appset): the types and their creation pages, a set of the shipped type "hadoop" run
 * by the compose-ui stand-in on the Docker Engine stand-in through its life, and the creations that are refused.
 */
public class AppSetResourceIT {

    private static final String SINGLE = AppSets.SINGLE;

    @Test
    public void aSingleNodeAppSetIsCreatedListedStoppedStartedScaledAndDeleted() throws Exception {
        Client admin = Client.admin();
        AppSets.cleanUp(admin);

        // The first listed type must be hadoop and must offer a multi-node variant.
        JSONObject type = admin.get(SINGLE + "/list.json").expect(200).array().getJSONObject(0);
        assertEquals("hadoop", type.getString("type"));
        assertTrue(type.getBooleanValue("hasMulti"));
        // The port field is the second item of the first creation page. Its regex must start by
        // excluding a leading zero.
        JSONObject port = admin.get(SINGLE + "/rule.json?type=hadoop").expect(200).object()
                .getJSONArray("createAppSetPage").getJSONObject(0).getJSONArray("item").getJSONObject(1);
        assertEquals("HTTP_PORT", port.getString("name"));
        assertTrue(port.getJSONArray("validation").getJSONObject(0).getString("regex").startsWith("^([1-9]"));

        String name = AppSets.name("single");
        JSONObject set = AppSets.create(admin, name, 45070);
        String id = set.getString("id");
        try {
            assertTrue(set.toJSONString(), set.getBooleanValue("running"));
            assertEquals("http://127.0.0.1:45070", set.getString("appSetAddress"));
            // The container name is the set's appSetName followed by "_namenode_1". Its engine
            // state has to follow the set's running flag.
            assertEquals("running", Nodes.state(set.getString("appSetName") + "_namenode_1"));

            admin.post(SINGLE + "/" + id + "/stop.json", "{}").expect(200);
            assertFalse(admin.get(SINGLE + "/" + id + ".json").expect(200).object().getBooleanValue("running"));
            assertEquals("exited", Nodes.state(set.getString("appSetName") + "_namenode_1"));
            // Start and restart must both succeed. Running is checked only after the restart.
            admin.post(SINGLE + "/" + id + "/start.json", "{}").expect(200);
            admin.post(SINGLE + "/" + id + "/restart.json", "{}").expect(200);
            assertTrue(admin.get(SINGLE + "/" + id + ".json").expect(200).object().getBooleanValue("running"));

            // The scale check refuses the name node and allows the data node. The name node scale
            // attempted later answers 500.
            assertFalse(admin.get(SINGLE + "/scale/check.json?id=" + id + "&service=namenode").object()
                    .getBooleanValue("isSucceed"));
            assertTrue(admin.get(SINGLE + "/scale/check.json?id=" + id + "&service=datanode").object()
                    .getBooleanValue("isSucceed"));
            admin.put(SINGLE + "/scale.json?id=" + id + "&service=datanode&num=2", "{}").expect(200);
            List<JSONObject> datanodes = AppSets.itemsOf(admin, id, "datanode");
            assertEquals(2, datanodes.size());
            for (JSONObject datanode : datanodes) {
                assertTrue(datanode.getBooleanValue("isRunning"));
                // Each scaled data node must report a local address, whatever port it was given.
                assertTrue(datanode.getString("address"), datanode.getString("address").startsWith("http://127.0.0.1:"));
            }
            admin.put(SINGLE + "/scale.json?id=" + id + "&service=namenode&num=2", "{}").expect(500);

            JSONArray logs = admin.get(SINGLE + "/container/log.json?id=" + id + "&containerName="
                    + datanodes.get(1).getString("name") + "&num=5").expect(200).object().getJSONArray("logs");
            assertFalse(logs.isEmpty());

            // A repeated name is a server error, and the name check then reports it taken.
            admin.post(SINGLE + "/create.json?type=hadoop", AppSets.request(name, 45071)).expect(500);
            assertFalse(admin.get(SINGLE + "/" + name + "/checkAppSetName.json").object().getBooleanValue("isSucceed"));
            String refused = AppSets.name("refused");
            // A port that is already exposed is refused softly: status 200 with isSucceed false
            // and a message naming the port.
            JSONObject taken = admin.post(SINGLE + "/create.json?type=hadoop", AppSets.request(refused, 45070))
                    .expect(200).object();
            assertFalse(taken.getBooleanValue("isSucceed"));
            assertEquals("The exposed port already exists: 45070", taken.getString("msg"));
            // Port 70000 lies above 65535 and is answered with 500. find returning null shows that
            // none of the refused attempts stored a set.
            admin.post(SINGLE + "/create.json?type=hadoop", AppSets.request(refused, 70000)).expect(500);
            assertNull(AppSets.find(admin, SINGLE, refused));
        } finally {
            admin.post(SINGLE + "/deleted.json", new String[] {id}).expect(200);
        }
        assertNull(AppSets.find(admin, SINGLE, name));
        assertNull(Nodes.container(set.getString("appSetName") + "_namenode_1"));
    }
}
