/*
 * Tests high availability against the running containers. It reads the interface options and
 * compares eth0's address with the nginx container's bridge IP. It then enables a virtual IP and
 * checks the keepalived container's environment and host networking, and stops that container
 * through the Docker API to see isRunning follow. It uploads an nginx conf file the way a master
 * does and counts nginx reloads in its error log. Last, it adds this same iManager as its own
 * backup, which recreates keepalived and clears isMaster. The finally block deletes the uploaded
 * file, disables keepalived if its container is left and deletes every backup.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Containers;
import com.torrerio.imanager.it.Monitoring;
import com.torrerio.imanager.it.Nodes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/**
 * Job: iManager high availability. keepalived holds a virtual IP in the container /imanager-keepalived; backups are
 * other iManagers, told through their own /web/api/keepAlived endpoints (without login), which get the nginx conf
 * files of $NGINX_CONF_PATH. The backup here is this iManager itself, so the master's calls land on its own endpoints.
 */
public class KeepAlivedIT {

    /**
     * Paths and container names shared by the test and its helpers; the two container names are
     * the ones Nodes.container, Nodes.state and Containers.file look up.
     */
    private static final String HA = "/web/api/keepAlived";
    private static final String NGINX = "imanager-nginx";
    private static final String KEEPALIVED = "imanager-keepalived";

    @Test
    public void aVirtualIpHeldByKeepalivedWithABackupThatGetsTheNginxConfFiles() throws Exception {
        // The conf directory is given to both this test and the running iManager through the same
        // variable, and mkdirs creates it if it is missing so the later file checks have a place
        // to look.
        String confPath = System.getenv("NGINX_CONF_PATH");
        assertNotNull("the started iManager and the tests need NGINX_CONF_PATH (README)", confPath);
        File confDir = new File(confPath);
        confDir.mkdirs();
        Client admin = Client.admin();

        JSONObject options = admin.get(HA + "/interfaceOptions.json?forceRefresh=true").expect(200).object()
                .getJSONObject("result");
        String nginxIp = Nodes.container(NGINX).getJSONObject("NetworkSettings").getJSONObject("Networks")
                .getJSONObject("bridge").getString("IPAddress");
        // Only the first interface option is checked: its name starts with eth0, and its first
        // address equals the nginx container's bridge IP with /16 appended.
        JSONObject eth0 = options.getJSONArray("options").getJSONObject(0);
        assertTrue(eth0.toJSONString(), eth0.getString("name").startsWith("eth0"));
        assertEquals(nginxIp + "/16", eth0.getJSONArray("inets").getString(0));
        // suggestedIndex -1 means no option index is suggested.
        assertEquals(-1, options.getIntValue("suggestedIndex"));

        // While HA is disabled, adding a backup is refused with 500 and the backup list stays
        // empty.
        admin.post(HA + "/backUpNode.json", Client.BASE).expect(500);
        assertEquals(0, admin.get(HA + "/backUpNode.json").expect(200).array().size());

        JSONObject vip = new JSONObject();
        vip.put("virtualIP", "192.0.2.10");
        admin.put(HA + "/enable.json", vip).expect(200);
        // Everything after enabling runs inside try, so the finally block undoes the enable even
        // when an assertion fails.
        try {
            JSONObject info = admin.get(HA + ".json").expect(200).object();
            assertEquals("192.0.2.10", info.getString("virtualIP"));
            assertEquals("eth0", info.getString("interfaceName"));
            assertTrue(info.getBooleanValue("isMaster") && info.getBooleanValue("enable"));
            JSONObject keepalived = Nodes.container(KEEPALIVED);
            String env = keepalived.getJSONObject("Config").getJSONArray("Env").toJSONString();
            assertTrue(env, env.contains("\"VIRTUAL_IP=192.0.2.10\"") && env.contains("\"INTERFACE=eth0\""));
            assertEquals("host", keepalived.getJSONObject("HostConfig").getString("NetworkMode"));
            assertEquals("running", Nodes.state(KEEPALIVED));
            // Polls with a limit of 10 until isRunning.json answers with the exact body "true";
            // after the container is stopped directly through the Docker API, the same endpoint
            // must turn to "false".
            Monitoring.await("keepalived running", 10, () -> "true".equals(admin.get(HA + "/isRunning.json").body));
            send(new HttpPost(Nodes.DOCKER + "/containers/" + KEEPALIVED + "/stop"));
            Monitoring.await("keepalived stopped", 10, () -> "false".equals(admin.get(HA + "/isRunning.json").body));

            // nginx conf files from a master: into $NGINX_CONF_PATH, then the built-in nginx reloads
            int reloads = reloads();
            // The upload is answered with the body "true", and the file must appear in the conf
            // directory under the part's name with the same text.
            assertEquals("true", upload("it-ha.conf", "server { listen 8181; }\n"));
            assertEquals("server { listen 8181; }\n", FileUtils.readFileToString(new File(confDir, "it-ha.conf"), "utf-8"));
            Monitoring.await("a reload of the built-in nginx node " + Nodes.byName(admin, "default") + " in "
                    + Nodes.container(NGINX).getString("Id"), 10, () -> reloads() > reloads);
            assertEquals(Containers.file(NGINX, "/var/log/nginx/error.log"), reloads + 1, reloads());
            // A name containing ../ must not put a file into the parent of the conf directory; the
            // response itself is not checked here.
            upload("../it-ha-outside.conf", "server { }\n");
            assertFalse(new File(confDir.getParentFile(), "it-ha-outside.conf").exists());

            // A backup address that does not answer is refused with 500.
            admin.post(HA + "/backUpNode.json", "http://127.0.0.1:9/imanager").expect(500);
            // The keepalived container's Id from before a backup is added; the assertions below
            // require a different Id afterwards, which shows that the container was recreated.
            String before = keepalived.getString("Id");
            admin.post(HA + "/backUpNode.json", Client.BASE).expect(200);
            // The same address is posted twice and both calls succeed, yet the list holds one
            // entry, so a duplicate address adds no second backup.
            admin.post(HA + "/backUpNode.json", Client.BASE).expect(200);
            JSONArray backups = admin.get(HA + "/backUpNode.json").expect(200).array();
            assertEquals(1, backups.size());
            assertEquals(Client.BASE, backups.getJSONObject(0).getString("address"));
            // the backup started keepalived as a BACKUP (this iManager, so it is no master any more) and got the
            // master's conf files: those left after it was told to delete its own, none here
            assertFalse(admin.get(HA + ".json").expect(200).object().getBooleanValue("isMaster"));
            assertNotEquals(before, Nodes.container(KEEPALIVED).getString("Id"));
            assertEquals("running", Nodes.state(KEEPALIVED));
            assertFalse(new File(confDir, "it-ha.conf").exists());

            // Disabling removes the keepalived container altogether, so Nodes.container returns
            // null, and clears the enable flag.
            admin.put(HA + "/disable.json", "").expect(200);
            assertNull(Nodes.container(KEEPALIVED));
            assertFalse(admin.get(HA + ".json").expect(200).object().getBooleanValue("enable"));
            admin.post(HA + "/backUpNode/deleted.json", new int[] {backups.getJSONObject(0).getIntValue("id")})
                    .expect(200);
            assertEquals(0, admin.get(HA + "/backUpNode.json").expect(200).array().size());
        } finally {
            // The cleanup calls do not use expect(), so a failure here does not replace the
            // assertion error from the try block.
            FileUtils.deleteQuietly(new File(confDir, "it-ha.conf"));
            if (Nodes.container(KEEPALIVED) != null) {
                admin.put(HA + "/disable.json", "");
            }
            for (Object backup : admin.get(HA + "/backUpNode.json").array()) {
                admin.post(HA + "/backUpNode/deleted.json", new int[] {((JSONObject) backup).getIntValue("id")});
            }
        }
    }

    /** What a master sends to its backups (multipart, no login); the answer's body. */
    private static String upload(String name, String text) throws IOException {
        // The multipart part name and its filename are both the given name, which decides the
        // file's name on the receiving side.
        HttpPost post = new HttpPost(Client.BASE + HA + "/nginxConfig.json");
        post.setEntity(MultipartEntityBuilder.create()
                .addBinaryBody(name, text.getBytes(StandardCharsets.UTF_8), ContentType.MULTIPART_FORM_DATA, name).build());
        return send(post);
    }

    /**
     * A new default HTTP client is used for each call and closed by try-with-resources; a response
     * without an entity yields "".
     */
    private static String send(HttpRequestBase request) throws IOException {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpEntity entity = http.execute(request).getEntity();
            return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads the whole nginx error log from the container and counts the reload lines in it.
     */
    private static int reloads() throws IOException {
        return StringUtils.countMatches(Containers.file(NGINX, "/var/log/nginx/error.log"), "signal process started");
    }
}
