package com.torrerio.imanager.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.Predicate;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * What the node tests share: creating nodes through /icloud/api/nodes and following their tasks, and the Docker
 * Engine stand-in (stubs/docker_engine.py) that runs the nodes' containers. Test nodes are named "it-node-...".
 */
public class Nodes {

    public static final String NODES = "/icloud/api/nodes";
    public static final String TASKS = "/icloud/api/tasks";
    public static final String DOCKER = System.getProperty("docker.stub", "http://127.0.0.1:2375");
    /**
     * This has the same property and default as Monitoring.ZABBIX.
     */
    public static final String ZABBIX = System.getProperty("zabbix.stub", "http://127.0.0.1:10080");
    /** the image of GENERAL nodes (WEB-INF/icloud-config/templates.json), which the engine pulls like an admin would */
    public static final String GENERAL_IMAGE = "centos";
    /**
     * Together with GENERAL_IMAGE this makes pull fetch centos:7.
     */
    public static final String GENERAL_TAG = "7";
    /** a task of creation waits for the machine to start and its load to settle */
    public static final long TASK_TIMEOUT = 5 * 60 * 1000L;

    private static final CloseableHttpClient http = HttpClients.createDefault();

    public static String name(String what) {
        // System.nanoTime in base 36 keeps the names of repeated runs apart. For example, 46655
        // becomes "zzz", giving "it-node-web-zzz".
        return "it-node-" + what + "-" + Long.toString(System.nanoTime(), 36);
    }

    /**
     * A Host header for provisioning requests: iManager refuses to give nodes 127.0.0.1 or localhost as its address.
     */
    public static String host() throws IOException {
        // The port of Client.BASE is kept; only the address is replaced.
        int port = URI.create(Client.BASE).getPort();
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                // The first non-loopback IPv4 address in the order the JVM lists interfaces wins.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress() + ":" + port;
                }
            }
        }
        return "127.0.0.2:" + port;
    }

    /** Asks for a node of the given kind (server, portal, general, nginx/created); returns the CreateAppResult. */
    public static JSONObject create(Client admin, String kind, String name, String resourceType) throws IOException {
        return create(admin, kind, name, resourceType, null);
    }

    /** Asks for a node owned by the user (null: the one who asks). */
    public static JSONObject create(Client admin, String kind, String name, String resourceType, String userName)
            throws IOException {
        JSONObject setting = new JSONObject();
        // A null userName makes the requesting user the owner.
        setting.put("userName", userName);
        setting.put("nodeName", name);
        setting.put("nodeSpec", "SMALL");
        setting.put("nodeCount", 1);
        setting.put("resourceType", resourceType);
        // The Host header applies to this request only. The finally block clears it, even when the
        // post fails, so later requests through the same client use the normal Host.
        admin.host(host());
        try {
            return admin.post(NODES + "/" + kind + ".json", setting).expect(200).object();
        } finally {
            admin.host(null);
        }
    }

    /** Creates a node and waits until its task is done; returns the node. */
    public static JSONObject createAndWait(Client admin, String kind, String name, String resourceType)
            throws Exception {
        JSONObject result = create(admin, kind, name, resourceType);
        // isSucceed means the request was accepted. Whether the node was actually built is checked
        // by the task status below.
        assertTrue(result.toJSONString(), result.getBooleanValue("isSucceed"));
        JSONObject task = awaitTask(admin, result.getString("taskId"));
        assertEquals(task.toJSONString(), "DONE", task.getString("status"));
        // This returns null if the node list has no node of that name.
        return byName(admin, name);
    }

    public static JSONObject task(Client admin, String taskId) throws IOException {
        return admin.get(TASKS + "/" + taskId + ".json").expect(200).object();
    }

    /** Follows a task until it ends; returns the transaction with its steps. */
    public static JSONObject awaitTask(Client admin, String taskId) throws Exception {
        // Any status other than PENDING ends the wait, failures included. The caller checks which
        // status came back.
        long end = System.currentTimeMillis() + TASK_TIMEOUT;
        while (true) {
            JSONObject task = task(admin, taskId);
            if (!"PENDING".equals(task.getString("status"))) {
                return task;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here after the 5-minute deadline.
                fail("task did not end: " + task.toJSONString());
            }
            Thread.sleep(500);
        }
    }

    public static JSONArray timeline(Client admin, String taskId) throws IOException {
        return admin.get(TASKS + "/" + taskId + "/timeline.json").expect(200).array();
    }

    public static JSONArray all(Client admin) throws IOException {
        return admin.get(NODES + ".json").expect(200).object().getJSONArray("list");
    }

    public static JSONObject byName(Client admin, String name) throws IOException {
        for (Object node : all(admin)) {
            if (name.equals(((JSONObject) node).getString("nodeName"))) {
                return (JSONObject) node;
            }
        }
        return null;
    }

    /** The node, or null when there is none of this id. */
    public static JSONObject node(Client admin, String id) throws IOException {
        // expect(200) is not used, so a missing node does not fail the test. The status and body
        // are read from the client instead.
        admin.get(NODES + "/" + id + ".json");
        // A 200 with an empty body also counts as no node.
        return admin.status == 200 && !admin.body.isEmpty() ? admin.object() : null;
    }

    /** Waits until the node (null: no node) satisfies the condition; returns it. */
    public static JSONObject awaitNode(Client admin, String id, Predicate<JSONObject> condition) throws Exception {
        // The deadline is 60 s, polled every 300 ms. The condition is given null while the node
        // does not exist.
        long end = System.currentTimeMillis() + 60000L;
        while (true) {
            JSONObject node = node(admin, id);
            if (condition.test(node)) {
                return node;
            }
            if (System.currentTimeMillis() > end) {
                fail("node " + id + " did not reach the expected state: "
                        + (node == null ? null : node.toJSONString()));
            }
            Thread.sleep(300);
        }
    }

    public static Predicate<JSONObject> status(String nodeStatus) {
        // A null node never satisfies a status.
        return node -> node != null && nodeStatus.equals(node.getString("nodeStatus"));
    }

    /** Deletes nodes (a task) and waits until they are gone. */
    public static void delete(Client admin, String... ids) throws Exception {
        JSONObject result = admin.post(NODES + "/deleted.json", ids).expect(200).object();
        // Every id must be accepted. Then each node is awaited in turn, up to 60 s apiece.
        assertEquals(result.toJSONString(), 0, result.getJSONArray("failures").size());
        for (String id : ids) {
            awaitNode(admin, id, node -> node == null);
        }
    }

    /** Makes the image present on the engine (docker pull). */
    public static void pull(String image, String tag) throws IOException {
        // Only a status below 300 is asserted; the pull's answer body is ignored.
        send(new HttpPost(DOCKER + "/images/create?fromImage=" + image + "&tag=" + tag));
    }

    /** The container's inspection, or null when the engine has no such container. */
    public static JSONObject container(String id) throws IOException {
        HttpGet get = new HttpGet(DOCKER + "/containers/" + id + "/json");
        // The body is read before the status check, so the entity is consumed and the connection
        // freed on a 404 too.
        HttpResponse response = http.execute(get);
        String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        return response.getStatusLine().getStatusCode() == 404 ? null : JSON.parseObject(body);
    }

    public static String state(String containerId) throws IOException {
        // The container must exist. On a 404, container returns null and this throws
        // NullPointerException.
        return container(containerId).getJSONObject("State").getString("Status");
    }

    /** Removes a container behind iManager's back (docker rm -f). */
    public static void removeContainer(String id) throws IOException {
        send(new HttpDelete(DOCKER + "/containers/" + id + "?force=1"));
    }

    /** The CPU load the engine simulates for a container, in percent. */
    public static void load(String containerId, int cpu) throws IOException {
        HttpPost post = new HttpPost(DOCKER + "/stub/containers/" + containerId + "/load");
        // The percent is written into the JSON as an integer. For example, 95 sends {"cpu": 95}.
        post.setEntity(new StringEntity("{\"cpu\": " + cpu + "}", ContentType.APPLICATION_JSON));
        send(post);
    }

    private static String send(HttpRequestBase request) throws IOException {
        try {
            HttpResponse response = http.execute(request);
            // A response with no entity yields an empty body.
            String body = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Any status below 300 passes. The message holds the request line and the body.
            assertTrue(request + ": " + body, response.getStatusLine().getStatusCode() < 300);
            return body;
        } finally {
            // The connection is released even when the assertion throws.
            request.releaseConnection();
        }
    }
}
