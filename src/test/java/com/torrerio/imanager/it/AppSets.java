package com.torrerio.imanager.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * What the app set tests share: the shipped type "hadoop" (WEB-INF/appSet), single-node sets run by the compose-ui
 * stand-in on the Docker Engine stand-in, the stand-in's one-node swarm for multi-node sets, and dropping the sets of an
 * earlier run. Test sets are named "it-appset-...".
 */
public class AppSets {

    public static final String SINGLE = "/web/api/appset";
    public static final String MULTI = "/web/api/appset/multinode";
    public static final String TYPE = "hadoop";

    /**
     * One HTTP client for every call to the engine; docker releases each connection back to it.
     */
    private static final CloseableHttpClient http = HttpClients.createDefault();

    public static String name(String what) {
        // The prefix "it-appset-" is what cleanUp looks for. The nanoTime in base 36 keeps names
        // apart within and across runs.
        return "it-appset-" + what + "-" + Long.toString(System.nanoTime(), 36);
    }

    /** Creates a single-node set of the type with the name node's console on the port; returns it from the list. */
    public static JSONObject create(Client admin, String showName, int httpPort) throws IOException {
        JSONObject result = admin.post(SINGLE + "/create.json?type=" + TYPE, request(showName, httpPort))
                .expect(200).object();
        assertTrue(result.toJSONString(), result.getBooleanValue("isSucceed"));
        JSONObject set = find(admin, SINGLE, showName);
        assertNotNull(showName, set);
        return set;
    }

    public static JSONObject request(String showName, int httpPort) {
        JSONObject param = new JSONObject();
        // The port is sent as a string, not a number.
        param.put("HTTP_PORT", String.valueOf(httpPort));
        JSONObject request = new JSONObject();
        request.put("showName", showName);
        request.put("param", param);
        return request;
    }

    /** The set of that name in the list of single-node (SINGLE) or multi-node (MULTI) sets, or null. */
    public static JSONObject find(Client client, String list, String showName) throws IOException {
        // Only sets of TYPE are listed. With two sets of the same name, the first in the list is
        // returned.
        JSONArray sets = client.get(list + ".json?type=" + TYPE).expect(200).object().getJSONArray("list");
        for (int i = 0; i < sets.size(); i++) {
            if (showName.equals(sets.getJSONObject(i).getString("showName"))) {
                return sets.getJSONObject(i);
            }
        }
        return null;
    }

    /** The containers of a single-node set: [{name, service, isRunning, address, ...}]. */
    public static JSONArray items(Client admin, String id) throws IOException {
        return admin.get(SINGLE + "/" + id + "/items.json").expect(200).object().getJSONArray("items");
    }

    /**
     * Returns the containers whose service field equals the one given, in list order. The list is
     * empty if none match.
     */
    public static List<JSONObject> itemsOf(Client admin, String id, String service) throws IOException {
        List<JSONObject> result = new ArrayList<>();
        JSONArray items = items(admin, id);
        for (int i = 0; i < items.size(); i++) {
            if (service.equals(items.getJSONObject(i).getString("service"))) {
                result.add(items.getJSONObject(i));
            }
        }
        return result;
    }

    /** Drops the test sets left by an earlier run. */
    public static void cleanUp(Client admin) throws IOException {
        for (String list : new String[] {SINGLE, MULTI}) {
            // The multi-node list is skipped when its nodes endpoint does not answer 200, so
            // clean-up also works where no swarm is imported.
            if (list.equals(MULTI) && admin.get(MULTI + "/nodes.json").status != 200) {
                continue;
            }
            JSONArray sets = admin.get(list + ".json?type=" + TYPE).expect(200).object().getJSONArray("list");
            // Sets are picked by showName against "it-appset-", so sets that are not from tests
            // stay.
            Monitoring.remove(admin, list + "/deleted.json", Monitoring.ids(sets, "showName", "it-appset-"));
        }
    }

    /**
     * Imports the Docker Engine stand-in's swarm (its manager is the engine itself) and gives its node the engine's
     * port; returns the node.
     */
    public static JSONObject swarm(Client admin) throws IOException {
        URI docker = URI.create(Nodes.DOCKER);
        JSONObject setting = new JSONObject();
        setting.put("ip", docker.getHost());
        setting.put("port", docker.getPort());
        admin.post(MULTI + "/importSwarmMode.json", setting).expect(200);
        // Takes the first node; the engine's swarm has one node.
        JSONObject node = admin.get(MULTI + "/nodes.json").expect(200).array().getJSONObject(0);
        // The body is the bare port number, serialized as JSON.
        admin.put(MULTI + "/nodes/" + node.getString("id") + "/updatePort.json", docker.getPort()).expect(200);
        return admin.get(MULTI + "/nodes/" + node.getString("id") + ".json").expect(200).object();
    }

    /** A multi-node set of the type: one name node on the published port, the given number of data nodes. */
    public static JSONObject multiRequest(String showName, int httpPort, int dataNodes, String placement) {
        JSONObject request = new JSONObject();
        request.put("showName", showName);
        JSONObject param = new JSONObject();
        param.put("CLUSTER_NAME", "it");
        request.put("param", param);
        JSONArray services = new JSONArray();
        // Only the name node gets the placement. Data nodes always get "none" and a null value.
        JSONObject namenode = service("namenode", 1, placement);
        JSONObject port = new JSONObject();
        // Publishes httpPort outside, mapped to the name node's container port; both are sent as
        // strings.
        port.put("exposePort", String.valueOf(httpPort));
        port.put("containerPort", "50070");
        namenode.put("port", new Object[] {port});
        services.add(namenode);
        services.add(service("datanode", dataNodes, null));
        request.put("multiParams", services);
        return request;
    }

    private static JSONObject service(String name, int replicas, String labelPlacement) {
        JSONObject service = new JSONObject();
        service.put("serviceName", name);
        JSONObject replicate = new JSONObject();
        replicate.put("replicateType", "replicated");
        replicate.put("replicateNum", replicas);
        service.put("replicate", replicate);
        JSONObject placement = new JSONObject();
        // A null label placement means "none"; otherwise the label value is put under node.labels.
        placement.put("placementType", labelPlacement == null ? "none" : "node.labels");
        placement.put("placementValue", labelPlacement);
        service.put("placement", new Object[] {placement});
        return service;
    }

    /** Ids of the running containers of a swarm service on the Docker Engine stand-in. */
    public static List<String> taskContainers(String service) throws IOException {
        // Only tasks whose desired state is running are counted, so tasks being shut down add no
        // ids.
        String filters = "{\"service\":[\"" + service + "\"],\"desired-state\":[\"running\"]}";
        JSONArray tasks = JSON.parseArray(docker("/tasks?filters=" + URLEncoder.encode(filters, "UTF-8")));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < tasks.size(); i++) {
            ids.add(tasks.getJSONObject(i).getJSONObject("Status").getJSONObject("ContainerStatus")
                    .getString("ContainerID"));
        }
        return ids;
    }

    /** The Docker Engine stand-in's services whose name begins with the prefix. */
    public static JSONArray services(String prefix) throws IOException {
        String filters = "{\"name\":[\"" + prefix + "\"]}";
        return JSON.parseArray(docker("/services?filters=" + URLEncoder.encode(filters, "UTF-8")));
    }

    /** The id of a container of the Docker Engine stand-in, by name. */
    public static String containerId(String name) throws IOException {
        JSONObject container = Nodes.container(name);
        assertNotNull(name, container);
        return container.getString("Id");
    }

    private static String docker(String path) throws IOException {
        HttpGet get = new HttpGet(Nodes.DOCKER + path);
        try {
            String body = EntityUtils.toString(http.execute(get).getEntity(), StandardCharsets.UTF_8);
            // Any body that does not start with '[' fails with the body as its message. An empty
            // body throws instead.
            assertEquals(body, '[', body.charAt(0));
            return body;
        } finally {
            // Hands the connection back to the shared client even when the read or the assertion
            // fails.
            get.releaseConnection();
        }
    }
}
