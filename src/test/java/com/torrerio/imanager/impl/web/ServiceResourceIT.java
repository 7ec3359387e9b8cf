/*
 * Integration tests of the service API for iServer and iPortal: registration and its Zabbix hosts,
 * the agent set-up script run against the server, the free edition's limit of one service per
 * type, per-user visibility, and the refusal rules of the agent package endpoints. Most requests
 * go through Client as admin or as a new user. Agent downloads use a bare HttpClient so the Host
 * header can be chosen, since the package endpoints answer differently for a localhost Host. Each
 * test starts and ends with Monitoring.cleanUp.
 */
package com.torrerio.imanager.impl.web;

import static com.torrerio.imanager.it.Monitoring.ISERVER;
import static com.torrerio.imanager.it.Monitoring.find;
import static com.torrerio.imanager.it.Monitoring.list;
import static com.torrerio.imanager.it.Monitoring.register;
import static com.torrerio.imanager.it.Monitoring.zabbixHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Monitoring;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceResourceIT {

    private Client admin;

    /**
     * Runs as both setup and teardown, opening a new admin session each time.
     */
    @Before
    @After
    public void cleanUp() throws Exception {
        admin = Client.admin();
        Monitoring.cleanUp(admin);
    }

    @Test
    public void aServiceIsRegisteredSetUpByItsAgentAndRemoved() throws Exception {
        // The agent script needs an address other than loopback, so the test is skipped, not
        // failed, when the machine has none.
        String address = localAddress();
        assumeTrue("no non-loopback IPv4 address to call iManager on", address != null);
        String id = register(admin, "it-iserver", "iServer", ISERVER);
        JSONObject service = admin.get("/web/api/service/" + id + ".json").expect(200).object();
        // status comes back as the text of a JSON array, so it is compared as a string.
        assertEquals("[\"INSTALLING_AGENT\"]", service.getString("status"));
        // Registration creates two Zabbix hosts: one for the machine, and one for the application
        // with the service id appended.
        assertNotNull(zabbixHost("SM_HOST_127_0_0_1_8090"));
        assertNotNull(zabbixHost("SM_APP_127_0_0_1_8090_" + id));

        // the agent's set-up script, run where the service runs, fetches its settings and reports back
        String query = "os=linux&id=" + id + "&ip=" + address;
        // A temporary directory serves as AGENT_HOME; the script writes imanager.properties there,
        // and the test reads it back below.
        File home = Files.createTempDirectory("agent").toFile();
        File script = new File(home, "setup.sh");
        // The script is fetched with the Host header set to the local address, because a localhost
        // Host is refused (see the last test).
        Files.write(script.toPath(), download("/packages/setupscript?" + query, address).getBytes(StandardCharsets.UTF_8));
        // Standard error is merged into the output, so the assertion message below shows
        // everything the script printed.
        ProcessBuilder setup = new ProcessBuilder("sh", script.getPath()).redirectErrorStream(true);
        setup.environment().put("ISERVER_VERSION", "9.1.0");
        setup.environment().put("JAVA_HOME", System.getProperty("java.home"));
        setup.environment().put("AGENT_HOME", home.getPath());
        Process process = setup.start();
        // The output is read fully before waitFor, so the process cannot stall on a full output
        // pipe.
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // The exit code must be 0; on failure, the script's output serves as the message.
        assertEquals(output, 0, process.waitFor());
        String settings = new String(Files.readAllBytes(new File(home, "imanager.properties").toPath()), StandardCharsets.UTF_8);
        assertTrue(settings, settings.contains("ZABBIX_SERVER=127.0.0.1") && settings.contains("JMX_REGISTRY_PORT="));
        assertTrue(admin.get("/web/api/service/" + id + ".json").object().getBooleanValue("hasAgent"));
        assertTrue(admin.get("/web/api/service/" + id + "/monitoring.json").object().getBooleanValue("isSucceed"));

        admin.post("/web/api/service/deleted.json", new String[] {id}).expect(200);
        assertNull(find(list(admin, "/web/api/service.json"), "id", id));
        assertNull(zabbixHost("SM_HOST_127_0_0_1_8090"));
        assertNull(zabbixHost(id));
    }

    @Test
    public void theFreeEditionMonitorsOneIServerAndOneIPortal() throws Exception {
        register(admin, "it-iserver", "iServer", ISERVER);
        register(admin, "it-iportal", "iPortal", "http://127.0.0.1:8091/iportal");
        JSONObject second = new JSONObject();
        second.put("name", "it-iserver2");
        second.put("type", "iServer");
        second.put("address", "http://127.0.0.1:8092/iserver");
        // With one iServer and one iPortal already registered, a second service of either type is
        // refused with 500, leaving two services.
        admin.post("/web/api/service.json", second).expect(500);
        second.put("type", "iPortal");
        admin.post("/web/api/service.json", second).expect(500);
        assertEquals(2, list(admin, "/web/api/service.json").size());
    }

    @Test
    public void anotherUserSeesNoServiceThatIsNotHis() throws Exception {
        String id = register(admin, "it-iserver", "iServer", ISERVER);
        String name = "itmon" + System.nanoTime();
        admin.createUser(name, "secret");
        Client user = Client.login(name, "secret");
        // The new user's list is empty, and both reading and deleting the admin's service by id
        // give 403.
        assertEquals(0, list(user, "/web/api/service.json").size());
        user.get("/web/api/service/" + id + ".json").expect(403);
        user.post("/web/api/service/deleted.json", new String[] {id}).expect(403);
    }

    @Test
    public void theAgentPackagesAreRefusedOnLocalhostForUnknownSystemsAndServices() throws Exception {
        // A Host of localhost still gets 200, with the refusal given as text in the body rather
        // than as an error status.
        assertEquals("127.0.0.1/localhost is not supported.", download("/packages/setupscript?os=linux&id=1", "localhost"));
        // An unknown os gives 404, while an unknown service id on the config endpoint gives 500.
        assertEquals(404, status("/packages/setupscript?os=solaris&id=1"));
        assertEquals(500, status("/packages/setupconfig?os=linux&id=999999999&ip=127.0.0.1"));
    }

    /**
     * Status of a GET sent with Host imanager.test; the entity is consumed so the connection is
     * released.
     */
    private static int status(String path) throws Exception {
        HttpResponse response = HttpClients.createDefault().execute(get(path, "imanager.test"));
        EntityUtils.consumeQuietly(response.getEntity());
        return response.getStatusLine().getStatusCode();
    }

    /**
     * Body of a GET sent with the given Host; the test fails unless the status is 200.
     */
    private static String download(String path, String host) throws Exception {
        HttpResponse response = HttpClients.createDefault().execute(get(path, host));
        assertEquals(200, response.getStatusLine().getStatusCode());
        return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }

    private static HttpGet get(String path, String host) {
        HttpGet get = new HttpGet(Client.BASE + path);
        get.setHeader("Host", host + ":" + URI.create(Client.BASE).getPort());
        return get;
    }

    /**
     * Returns the first IPv4 address that is not loopback on an interface that is up, in the order
     * the interfaces are listed, or null when there is none.
     */
    private static String localAddress() throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress() && nic.isUp()) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }
}
