/*
 * Runs against a deployed server through the Client helper. Each test creates fresh users, posts
 * application JSON and follows its checkStatus through PENDINGREVIEW, REJECTED, UNCOMMITTED and
 * COMPLETED. Batch calls answer per id with success and failures arrays, and where the test
 * expects the whole request refused, it reads isSucceed false and msg. accepted.json and
 * rejected.json take an object with an ids array, while committed, revoked and deleted take a bare
 * array of ids. The accepted node is followed through the Nodes helper down to the state it
 * reports for the node's uuid.
 */
package com.torrerio.icloud.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Nodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs: a user applies for nodes, an administrator accepts (the nodes are provisioned by a task followed through
 * /icloud/api/tasks) or rejects; the user changes, commits, revokes and deletes its applications.
 */
public class ApplicationResourceIT {

    /**
     * The base path of every application endpoint; each call appends its own suffix and .json.
     */
    private static final String APPLICATIONS = "/icloud/api/applications";

    private Client admin;
    private Client user;
    private Client other;
    /**
     * Ids returned by createUser, kept so removeUsers deletes each user the test created.
     */
    private final List<Integer> users = new ArrayList<>();
    private String userName;

    /**
     * Pulls the general image once for the whole class, before any node is provisioned.
     */
    @BeforeClass
    public static void pullGeneralImage() throws Exception {
        Nodes.pull(Nodes.GENERAL_IMAGE, Nodes.GENERAL_TAG);
    }

    @Before
    public void logIn() throws Exception {
        admin = Client.admin();
        // nanoTime suffixes keep user names from clashing with those of earlier runs.
        userName = "applicant" + System.nanoTime();
        users.add(admin.createUser(userName, "secret"));
        user = Client.login(userName, "secret");
        // A second user lets tests check that an application is hidden from and closed to anyone
        // but its owner.
        String otherName = "other" + System.nanoTime();
        users.add(admin.createUser(otherName, "secret"));
        other = Client.login(otherName, "secret");
    }

    @After
    public void removeUsers() throws Exception {
        // The endpoint takes user ids as strings. Since @After runs even when a test failed, both
        // users are still removed.
        String[] ids = new String[users.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(users.get(i));
        }
        admin.post("/web/api/users/deleted.json", ids).expect(200);
    }

    @Test
    public void anAcceptedApplicationIsProvisioned() throws Exception {
        String name = Nodes.name("applied");
        JSONObject application = application("GENERAL", name, "SMALL", 1);
        // The node password is sent with the application but never returned, as checked below.
        application.put("password", "Node-secret1");
        String id = apply(user, application);

        JSONObject applied = user.get(APPLICATIONS + "/" + id + ".json").expect(200).object();
        // The user name comes from the logged-in user, and the SMALL spec for one node is expected
        // to read cpu 1, memory 2 and disk 40.
        assertEquals("PENDINGREVIEW", applied.getString("checkStatus"));
        assertEquals(userName, applied.getString("userName"));
        assertEquals(1, applied.getIntValue("cpu"));
        assertEquals(2, applied.getIntValue("memory"));
        assertEquals(40, applied.getIntValue("disk"));
        assertNull(applied.getString("password"));
        assertTrue(ids(user.get(APPLICATIONS + ".json").expect(200).object()).contains(id));
        // The resources endpoint reports the same figures under other names, with one IP for the
        // one node.
        JSONObject required = admin.get(APPLICATIONS + "/resources.json?ids=" + id).expect(200).array()
                .getJSONObject(0);
        assertEquals(1, required.getIntValue("requiredCPU"));
        assertEquals(2, required.getIntValue("requiredMEM"));
        assertEquals(40, required.getIntValue("requiredDisk"));
        assertEquals(1, required.getIntValue("requiredIP"));

        // Accepting moves the application straight to COMPLETED and records the provisioning
        // task's id, which Nodes.awaitTask follows to DONE.
        JSONObject accepted = accept(id);
        assertEquals(accepted.toJSONString(), 1, accepted.getJSONArray("success").size());
        assertEquals(0, accepted.getJSONArray("failures").size());
        JSONObject reviewed = user.get(APPLICATIONS + "/" + id + ".json").expect(200).object();
        assertEquals("COMPLETED", reviewed.getString("checkStatus"));
        String taskId = reviewed.getString("transactionId");
        assertNotNull(taskId);

        JSONObject task = Nodes.awaitTask(admin, taskId);
        assertEquals(task.toJSONString(), "DONE", task.getString("status"));
        JSONObject node = Nodes.byName(admin, name);
        assertEquals("GENERAL", node.getString("resourceType"));
        assertEquals(userName, node.getString("userName"));
        assertEquals("RUNNING", node.getString("nodeStatus"));
        // The node must be running both in the node listing and in the state Nodes.state reads for
        // its uuid.
        assertEquals("running", Nodes.state(node.getString("uuid")));
        assertTrue(user.get(Nodes.NODES + ".json").expect(200).body.contains(name));
        // The timeline keys come in order: creation and commit share one entry, then acceptance
        // follows.
        assertEquals(Arrays.asList("APPLICATION_TIMELINE_CREATED_AND_COMMITTED", "APPLICATION_TIMELINE_ACCEPTED"),
                timeline(user, id));

        // A completed application cannot be accepted twice, and the refusal comes as a failures
        // entry.
        JSONObject again = accept(id);
        assertEquals("The current application does not support the [Accept] operation",
                again.getJSONArray("failures").getJSONObject(0).getString("msg"));

        // The node is removed first. The completed application can then be deleted directly, and
        // afterward it reads as 404.
        Nodes.delete(admin, node.getString("id"));
        assertEquals(1, delete(user, id).getJSONArray("success").size());
        user.get(APPLICATIONS + "/" + id + ".json").expect(404);
    }

    @Test
    public void aRejectedApplicationIsChangedAndCommittedAgain() throws Exception {
        String id = apply(user, application("GENERAL", Nodes.name("rejected"), "SMALL", 1));

        // waiting for review, it is not changed; users neither accept nor reject, nor touch others' applications
        JSONObject change = application("GENERAL", Nodes.name("changed"), "MEDIUM", 2);
        JSONObject updated = user.put(APPLICATIONS + "/" + id + ".json", change).expect(200).object();
        assertFalse(updated.getBooleanValue("isSucceed"));
        assertEquals("The current application does not support the [Update] operation", updated.getString("msg"));
        assertNoAuthority(user.post(APPLICATIONS + "/accepted.json", idsOf(id)).expect(200).object());
        assertNoAuthority(user.post(APPLICATIONS + "/rejected.json", idsOf(id)).expect(200).object());
        // The other user's revoke is refused for lack of authority, yet the same user's read of
        // the application gets 404.
        assertNoAuthority(other.post(APPLICATIONS + "/revoked.json", new String[] {id}).expect(200).object());
        other.get(APPLICATIONS + "/" + id + ".json").expect(404);
        assertFalse(ids(other.get(APPLICATIONS + ".json").expect(200).object()).contains(id));

        JSONObject reject = idsOf(id);
        // The reason is sent under the key resaon, and the test expects it back as rejectReason.
        reject.put("resaon", "too many nodes this month");
        JSONObject rejected = admin.post(APPLICATIONS + "/rejected.json", reject).expect(200).object();
        assertEquals(rejected.toJSONString(), 1, rejected.getJSONArray("success").size());
        JSONObject application = user.get(APPLICATIONS + "/" + id + ".json").expect(200).object();
        assertEquals("REJECTED", application.getString("checkStatus"));
        assertEquals("too many nodes this month", application.getString("rejectReason"));
        // Rejecting twice is refused per id, just as accepting twice is.
        JSONObject rejectedAgain = admin.post(APPLICATIONS + "/rejected.json", reject).expect(200).object();
        assertEquals("The current application does not support the [Reject] operation",
                rejectedAgain.getJSONArray("failures").getJSONObject(0).getString("msg"));

        // After rejection the same change is accepted. MEDIUM with two nodes is expected to read
        // cpu 2 and memory 4.
        assertTrue(user.put(APPLICATIONS + "/" + id + ".json", change).expect(200).object()
                .getBooleanValue("isSucceed"));
        application = user.get(APPLICATIONS + "/" + id + ".json").expect(200).object();
        assertEquals(change.getString("nodeName"), application.getString("nodeName"));
        assertEquals(2, application.getIntValue("nodeCount"));
        assertEquals(2, application.getIntValue("cpu"));
        assertEquals(4, application.getIntValue("memory"));

        // Committing puts the application back into review and clears the rejection reason.
        assertEquals(1, user.post(APPLICATIONS + "/committed.json", new String[] {id}).expect(200).object()
                .getJSONArray("success").size());
        application = user.get(APPLICATIONS + "/" + id + ".json").expect(200).object();
        assertEquals("PENDINGREVIEW", application.getString("checkStatus"));
        assertNull(application.getString("rejectReason"));

        // waiting for review, it is revoked, not deleted
        assertEquals("The current application does not support the [Delete] operation",
                delete(user, id).getJSONArray("failures").getJSONObject(0).getString("msg"));
        // Revoking returns the application to UNCOMMITTED, from which the delete below succeeds.
        assertEquals(1, user.post(APPLICATIONS + "/revoked.json", new String[] {id}).expect(200).object()
                .getJSONArray("success").size());
        assertEquals("UNCOMMITTED", user.get(APPLICATIONS + "/" + id + ".json").expect(200).object()
                .getString("checkStatus"));
        // Five entries, one for each accepted state change, in the order they happened. The update
        // refused while the application was pending left no entry.
        assertEquals(Arrays.asList("APPLICATION_TIMELINE_CREATED_AND_COMMITTED", "APPLICATION_TIMELINE_REJECTED",
                "APPLICATION_TIMELINE_UPDATED", "APPLICATION_TIMELINE_COMMITTED", "APPLICATION_TIMELINE_REVOKED"),
                timeline(user, id));

        assertEquals(1, delete(user, id).getJSONArray("success").size());
        user.get(APPLICATIONS + "/" + id + ".json").expect(404);
    }

    @Test
    public void applicationsThatCannotBeProvisionedAreRefused() throws Exception {
        // Each refusal names one field: a missing resource type, then a node count of 0, then a
        // data service without applyContent.
        JSONObject invalid = application(null, Nodes.name("invalid"), "SMALL", 1);
        assertRefused("Illegal parameter [resourceType]", invalid);
        invalid.put("resourceType", "GENERAL");
        invalid.put("nodeCount", 0);
        assertRefused("Illegal parameter [nodeCount]", invalid);
        assertRefused("Illegal parameter [applyContent]", application("DATASERVICE", null, null, 0));

        // unknown and missing ids
        JSONObject none = user.post(APPLICATIONS + "/committed.json", new String[0]).expect(200).object();
        // An empty id array fails the whole request. An unknown id fails only its own entry, with
        // the same message.
        assertFalse(none.getBooleanValue("isSucceed"));
        assertEquals("The module does not exist", none.getString("msg"));
        JSONObject unknown = user.post(APPLICATIONS + "/committed.json", new String[] {"999999999"}).expect(200)
                .object();
        assertEquals("The module does not exist", unknown.getJSONArray("failures").getJSONObject(0).getString("msg"));

        // a type without template fails and stays waiting for review, data is granted without a task
        String untyped = apply(user, application("NOSUCHTYPE", Nodes.name("untyped"), "SMALL", 3));
        JSONObject required = user.get(APPLICATIONS + "/resources.json?ids=" + untyped).expect(200).array()
                .getJSONObject(0);
        // Without a template, requiredCPU is -1 while requiredIP still equals the 3 requested
        // nodes. Another user gets an empty array rather than an error.
        assertEquals(-1, required.getIntValue("requiredCPU"));
        assertEquals(3, required.getIntValue("requiredIP"));
        assertEquals("[]", other.get(APPLICATIONS + "/resources.json?ids=" + untyped).expect(200).body);
        // An unknown spec also gives -1 for CPU. The application is revoked before the delete,
        // since a pending application cannot be deleted.
        String unsized = apply(user, application("GENERAL", Nodes.name("unsized"), "NOSUCHSPEC", 1));
        assertEquals(-1, user.get(APPLICATIONS + "/resources.json?ids=" + unsized).expect(200).array()
                .getJSONObject(0).getIntValue("requiredCPU"));
        user.post(APPLICATIONS + "/revoked.json", new String[] {unsized}).expect(200);
        assertEquals(1, delete(user, unsized).getJSONArray("success").size());
        JSONObject data = application("DATASERVICE", null, null, 0);
        data.put("applyContent", "roads of 2020");
        String dataId = apply(user, data);
        // Accepting both at once splits the result. The untyped application fails with the
        // template message and stays PENDINGREVIEW, while the data application succeeds.
        JSONObject accepted = accept(untyped, dataId);
        assertEquals(accepted.toJSONString(), 1, accepted.getJSONArray("failures").size());
        assertEquals("No template of type [NOSUCHTYPE] was found",
                accepted.getJSONArray("failures").getJSONObject(0).getString("msg"));
        assertEquals(dataId, accepted.getJSONArray("success").getJSONObject(0).getString("id"));
        assertEquals("PENDINGREVIEW", user.get(APPLICATIONS + "/" + untyped + ".json").expect(200).object()
                .getString("checkStatus"));
        JSONObject granted = user.get(APPLICATIONS + "/" + dataId + ".json").expect(200).object();
        assertEquals("COMPLETED", granted.getString("checkStatus"));
        // The data application completes without a provisioning task, so it has no transactionId.
        assertNull(granted.getString("transactionId"));

        user.post(APPLICATIONS + "/revoked.json", new String[] {untyped}).expect(200);
        // untyped is revoked first, and the completed data application is deleted as it is, giving
        // two successes.
        assertEquals(2, delete(user, untyped, dataId).getJSONArray("success").size());

        // an administrator applies for another user, data is granted to users only
        data.put("userName", "nosuchuser" + System.nanoTime());
        // The same data body now names a user that does not exist. Applying succeeds, and the
        // accept fails on that field.
        String forNobody = apply(admin, data);
        assertEquals("Illegal parameter [userName]",
                accept(forNobody).getJSONArray("failures").getJSONObject(0).getString("msg"));
        admin.post(APPLICATIONS + "/revoked.json", new String[] {forNobody}).expect(200);
        assertEquals(1, delete(admin, forNobody).getJSONArray("success").size());
    }

    /**
     * Builds an application body with a fixed hire period and description, putting null arguments
     * in as nulls for the refusal cases.
     */
    private static JSONObject application(String resourceType, String nodeName, String nodeSpec, int nodeCount) {
        JSONObject application = new JSONObject();
        application.put("resourceType", resourceType);
        application.put("nodeName", nodeName);
        application.put("nodeSpec", nodeSpec);
        application.put("nodeCount", nodeCount);
        application.put("hireDays", 30);
        application.put("description", "applied by a test");
        return application;
    }

    /**
     * Fails with the whole response as the message unless isSucceed is true, and returns the new
     * application's id from resultId.
     */
    private static String apply(Client client, JSONObject application) throws Exception {
        JSONObject result = client.post(APPLICATIONS + ".json", application).expect(200).object();
        assertTrue(result.toJSONString(), result.getBooleanValue("isSucceed"));
        return result.getString("resultId");
    }

    /**
     * Always posts as the ordinary user.
     */
    private void assertRefused(String msg, JSONObject application) throws Exception {
        JSONObject result = user.post(APPLICATIONS + ".json", application).expect(200).object();
        assertFalse(result.getBooleanValue("isSucceed"));
        assertEquals(msg, result.getString("msg"));
    }

    /**
     * Always posts as the administrator, with the ids wrapped in an object under ids.
     */
    private JSONObject accept(String... ids) throws Exception {
        JSONObject setting = new JSONObject();
        setting.put("ids", ids);
        return admin.post(APPLICATIONS + "/accepted.json", setting).expect(200).object();
    }

    /**
     * Posts the ids as a bare JSON array.
     */
    private static JSONObject delete(Client client, String... ids) throws Exception {
        return client.post(APPLICATIONS + "/deleted.json", ids).expect(200).object();
    }

    private static JSONObject idsOf(String id) {
        JSONObject setting = new JSONObject();
        setting.put("ids", new String[] {id});
        return setting;
    }

    private static void assertNoAuthority(JSONObject result) {
        assertFalse(result.getBooleanValue("isSucceed"));
        assertEquals("No permission to operate this module", result.getString("msg"));
    }

    /**
     * Collects the id of each application in the list of a page.
     */
    private static List<String> ids(JSONObject page) {
        List<String> ids = new ArrayList<>();
        for (Object application : page.getJSONArray("list")) {
            ids.add(((JSONObject) application).getString("id"));
        }
        return ids;
    }

    /**
     * Returns the timeline's message keys in the order the server sends them.
     */
    private static List<String> timeline(Client client, String id) throws Exception {
        JSONArray entries = client.get(APPLICATIONS + "/" + id + "/timeline.json").expect(200).array();
        List<String> keys = new ArrayList<>();
        for (Object entry : entries) {
            keys.add(((JSONObject) entry).getString("messageKey"));
        }
        return keys;
    }
}
