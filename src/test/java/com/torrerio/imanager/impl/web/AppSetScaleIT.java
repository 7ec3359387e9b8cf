/*
 * One test sets a CPU threshold on the data nodes of a new single-node set and checks that values
 * it cannot accept are refused. It then drives the load up until a second data node appears, and
 * down until only the original one is left. The set is deleted in finally whatever the outcome.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.AppSets;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Monitoring;
import com.torrerio.imanager.it.Nodes;

import org.junit.Test;

/**
 * Auto-scaling of app sets (/web/api/appset/threshold/*, AppSetScaleTimerTask): the data nodes of a single-node set get
 * a threshold; when the Docker Engine stand-in makes them busy, the CPU values sent to Zabbix add a data node, and when
 * they idle, one goes again.
 */
public class AppSetScaleIT {

    private static final String SINGLE = AppSets.SINGLE;

    @Test
    public void aBusyServiceGetsAContainerMoreAndLosesItWhenIdle() throws Exception {
        Client admin = Client.admin();
        AppSets.cleanUp(admin);
        String id = AppSets.create(admin, AppSets.name("scale"), 45090).getString("id");
        try {
            // The threshold is read and written per set id and service name. The datanode service
            // is the one that scales.
            String thresholdPath = SINGLE + "/threshold/thresholdEntity.json?id=" + id + "&serviceName=datanode";
            JSONObject threshold = admin.get(thresholdPath).expect(200).object();
            assertFalse(threshold.getBooleanValue("enable"));
            threshold.put("enable", true);
            threshold.put("metricType", "CPU");
            threshold.put("minThreshold", 20);
            threshold.put("maxThreshold", 60);
            threshold.put("maxReplicateNum", 2);
            // The threshold read back is reused as the update body, but without appSetId. The set
            // is named by the id query parameter instead.
            threshold.remove("appSetId");
            assertTrue(admin.put(SINGLE + "/threshold/updateThreshold.json?id=" + id, threshold).expect(200).object()
                    .getBooleanValue("isSucceed"));
            threshold = admin.get(thresholdPath).expect(200).object();
            assertTrue(threshold.getBooleanValue("enable"));
            assertEquals(60, threshold.getIntValue("maxThreshold"));

            // A clone keeps the stored threshold object untouched. A minimum of 80 above the
            // maximum of 60 must be refused with 500.
            JSONObject wrong = (JSONObject) threshold.clone();
            wrong.put("minThreshold", 80);
            admin.put(SINGLE + "/threshold/updateThreshold.json?id=" + id, wrong).expect(500);

            String first = AppSets.itemsOf(admin, id, "datanode").get(0).getString("name");
            // A load of 90 exceeds the maximum of 60, so the wait of up to 90 expects one more
            // data node, up to maxReplicateNum 2.
            Nodes.load(AppSets.containerId(first), 90);
            Monitoring.await("a second data node", 90, () -> AppSets.itemsOf(admin, id, "datanode").size() == 2);
            String second = AppSets.itemsOf(admin, id, "datanode").get(1).getString("name");
            assertTrue(AppSets.itemsOf(admin, id, "datanode").get(1).getBooleanValue("isRunning"));

            // Both nodes drop to 5, below the minimum of 20.
            Nodes.load(AppSets.containerId(first), 5);
            Nodes.load(AppSets.containerId(second), 5);
            Monitoring.await("one data node again", 90, () -> AppSets.itemsOf(admin, id, "datanode").size() == 1);
            // The node that remains is the one that was there before the scale-up.
            assertEquals(first, AppSets.itemsOf(admin, id, "datanode").get(0).getString("name"));
        } finally {
            admin.post(SINGLE + "/deleted.json", new String[] {id}).expect(200);
        }
    }
}
