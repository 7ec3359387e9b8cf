/*
 * Checks the account stored for a node's GIS server. Verifying succeeds right after the node is
 * created. A wrong password is rejected and leaves the stored account working, and the right one
 * is accepted. An unknown node id gets a failure message, and deleting the node's service removes
 * the node.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Nodes;

import org.junit.Test;

/**
 * Job: store and verify the account iManager uses on the GIS server (iServer) of a node.
 */
public class NodeAuthorizationIT {

    @Test
    public void theGisCredentialsOfANodeAreStoredAndVerified() throws Exception {
        Client admin = Client.admin();
        String name = Nodes.name("auth");
        JSONObject created = Nodes.create(admin, "server", name, "SERVER");
        assertTrue(created.toJSONString(), created.getBooleanValue("isSucceed"));
        assertEquals("DONE", Nodes.awaitTask(admin, created.getString("taskId")).getString("status"));
        JSONObject node = Nodes.byName(admin, name);
        String id = node.getString("id");

        // the creation stored the iServer's default account
        assertTrue(verify(admin, id).getBooleanValue("isSucceed"));
        // The failed attempt must not replace the working account, which is why verify succeeds
        // again on the next line.
        assertFalse(authorize(admin, id, "admin", "wrong"));
        assertTrue(verify(admin, id).getBooleanValue("isSucceed"));
        assertTrue(authorize(admin, id, "admin", "iserver"));
        assertTrue(verify(admin, id).getBooleanValue("isSucceed"));

        // An unknown id is answered with HTTP 200, isSucceed false and a fixed message.
        JSONObject unknown = verify(admin, "999999999");
        assertFalse(unknown.getBooleanValue("isSucceed"));
        assertEquals("You have no permission to view it or the environment does not exist", unknown.getString("msg"));

        // the node goes with its service
        admin.post("/web/api/service/deleted.json", new String[] {created.getString("resultId")}).expect(200);
        Nodes.awaitNode(admin, id, n -> n == null);
    }

    private static JSONObject verify(Client admin, String id) throws Exception {
        // Verification is a PUT with an empty body and checks the stored account only.
        return admin.put(Nodes.NODES + "/" + id + "/authorization/verify.json", "").expect(200).object();
    }

    private static boolean authorize(Client admin, String id, String user, String password) throws Exception {
        JSONObject account = new JSONObject();
        account.put("userName", user);
        account.put("password", password);
        // The raw body is parsed as JSON, and the result is its isSucceed flag.
        return JSON.parseObject(admin.put(Nodes.NODES + "/" + id + "/authorization.json", account).expect(200).body)
                .getBooleanValue("isSucceed");
    }
}
