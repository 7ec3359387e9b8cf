/*
 * One test runs a single-node set and a multi-node set at the same time and checks the background
 * work through their outcomes. It loads a name node until its CPU history exceeds 80, reads the
 * item keys recorded for that container's host, and waits a fixed time before the first log
 * request to the multi-node set. After both sets are deleted, the hosts named after their
 * containers must be gone.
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
import com.torrerio.imanager.it.Monitoring;
import com.torrerio.imanager.it.Nodes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The background work of app sets, started by the wiring: the containers' CPU, memory and network sent to Zabbix's
 * trapper (QueryPerformanceTaskManager) under a host named after the container, read back as the set's history; and
 * the logs of multi-node containers followed ahead (MultiNodeAppSetLogTimerTaskManager), so that the first request
 * for them already has lines.
 */
public class AppSetMonitoringIT {

    @Test
    public void containerPerformanceReachesZabbixAndMultiNodeLogsAreCollectedAhead() throws Exception {
        Client admin = Client.admin();
        AppSets.swarm(admin);
        AppSets.cleanUp(admin);
        String single = AppSets.create(admin, AppSets.name("perf"), 45095).getString("id");
        // These are declared outside the try so that the finally block and the checks after
        // deletion can reach them. Each stays null if an earlier step fails.
        String multi = null;
        String containerId = null;
        String taskContainer = null;
        try {
            String namenode = AppSets.itemsOf(admin, single, "namenode").get(0).getString("name");
            containerId = AppSets.containerId(namenode);
            Nodes.load(containerId, 85);
            // A load of 85 is expected to show as a value above 80, so a reading such as 84.7
            // passes. While the set's history has no series for the container, history returns an
            // empty array and the wait keeps polling.
            Monitoring.await("CPU values of the name node", 60, () -> {
                JSONArray values = history(admin, single, namenode);
                return !values.isEmpty() && values.getJSONObject(0).getFloatValue("value") > 80;
            });
            // Only items whose hostid matches the container's host count. The assertion message
            // prints the keys found, so a missing metric is visible.
            Set<String> keys = new HashSet<>();
            String hostId = Monitoring.zabbixHost(containerId).getString("hostid");
            for (Object item : Monitoring.zabbix().getJSONObject("items").values()) {
                if (hostId.equals(((JSONObject) item).getString("hostid"))) {
                    keys.add(((JSONObject) item).getString("key_"));
                }
            }
            assertTrue(keys.toString(), keys.containsAll(Arrays.asList("CPU", "RAM", "NETWORK_OUTPUT", "NETWORK_INPUT")));

            String name = AppSets.name("logs");
            multi = admin.post(AppSets.MULTI + "/create.json?type=hadoop", AppSets.multiRequest(name, 45096, 1, null))
                    .expect(200).object().getString("resultId");
            String stack = AppSets.find(admin, AppSets.MULTI, name).getString("name");
            List<String> tasks = AppSets.taskContainers(stack + "_namenode");
            assertEquals(1, tasks.size());
            taskContainer = tasks.get(0);
            // The eight-second pause comes before any request for these logs. A non-empty answer
            // therefore shows lines that were gathered without being asked for.
            Thread.sleep(8000);
            JSONArray logs = admin.get(AppSets.MULTI + "/container/log.json?id=" + multi + "&containerName=" + stack
                    + "_namenode&num=10").expect(200).object().getJSONArray("logs");
            assertFalse("the logs were not followed ahead", logs.isEmpty());
            // The last of the ten requested lines must carry the start message, so the newest
            // lines are at the end.
            assertTrue(logs.toJSONString(), logs.getString(logs.size() - 1).contains("container started"));
            // taskContainer is assigned more than once and cannot be captured by the lambda, so an
            // effectively final copy is made.
            String task = taskContainer;
            Monitoring.await("CPU values of the swarm task", 60, () -> Monitoring.zabbixHost(task) != null);
        } finally {
            admin.post(AppSets.SINGLE + "/deleted.json", new String[] {single}).expect(200);
            if (multi != null) {
                admin.post(AppSets.MULTI + "/deleted.json", new String[] {multi}).expect(200);
            }
        }
        // These checks run only when the try block completed, so both container names are known.
        assertNull(Monitoring.zabbixHost(containerId));
        assertNull(Monitoring.zabbixHost(taskContainer));
    }

    /**
     * The window runs from ten minutes before now to one minute after it. For example, now =
     * 1,000,000 gives from = 400,000 and to = 1,060,000. The response holds parallel arrays: the
     * container's position in "names" selects its series in "itemsPerformance".
     */
    private static JSONArray history(Client admin, String id, String container) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject performance = admin.get(AppSets.SINGLE + "/history/daterange.json?id=" + id + "&type=CPU&from="
                + (now - 600000) + "&to=" + (now + 60000)).expect(200).object();
        int index = performance.getJSONArray("names").indexOf(container);
        // An unknown container gives an empty array, not an exception, so callers can poll until
        // it appears.
        return index < 0 ? new JSONArray() : performance.getJSONArray("itemsPerformance").getJSONArray(index);
    }
}
