/*
 * Drives NginxAgentImpl with the real virtual-server template and a recording client that stands
 * in for the remote host. writeVirtualServerConfig renders the config, uploads it as the config id
 * plus .conf in the conf directory, runs the nginx reload from the binary directory and disposes
 * the client, and the recorder captures each of these steps. The first test checks the rendered
 * upstreams, server and locations and the single reload command. The second makes the reload throw
 * and checks that its IOException reaches the caller and that the client is still disposed.
 */
package com.torrerio.imanager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrerio.icloud.commontypes.NginxLocationMatcher;
import com.torrerio.icloud.commontypes.NginxProxyPass;
import com.torrerio.icloud.commontypes.NginxServerLocationConfig;
import com.torrerio.icloud.commontypes.NginxUpstreamServer;
import com.torrerio.icloud.commontypes.NginxUpstreamServerInfo;
import com.torrerio.icloud.commontypes.NginxVirtualServerConfig;
import com.torrerio.imanager.api.NginxAgentClient;

import freemarker.template.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The virtual server conf file that NginxAgentImpl writes from WEB-INF/nginx/virtual-server.ftl, and its reload.
 */
public class NginxAgentImplTest {

    @Test
    public void aVirtualServerIsWrittenWithItsUpstreamsAndReloaded() throws Exception {
        RecordingClient client = new RecordingClient();
        agent(client).writeVirtualServerConfig(config());

        // The path is the conf directory given to the constructor, then the config id 7, then
        // .conf.
        assertEquals("/etc/nginx/conf.d/7.conf", client.path);
        String conf = client.content;
        // gis_1 has empty tactics, so its servers follow the opening brace directly; a null weight
        // prints the server line without weight=.
        assertTrue(conf, conf.contains("upstream gis_1 {\n    server 10.0.0.1:8090 weight=2;\n"
                + "    server 10.0.0.2:8090;\n}"));
        // A non-empty tactics string is printed on its own line before the servers.
        assertTrue(conf, conf.contains("upstream portal_2 {\n    ip_hash;\n    server 10.0.0.3:8190 weight=1;\n}"));
        assertTrue(conf, conf.contains("listen 8080;"));
        assertTrue(conf, conf.contains("server_name gis.example 10.0.0.9;"));
        // Each location pairs its prefix with a proxy_pass built from the protocol and the
        // upstream name.
        assertTrue(conf, conf.contains("location /iserver {\n        proxy_pass http://gis_1;"));
        assertTrue(conf, conf.contains("location /iportal {\n        proxy_pass https://portal_2;"));
        assertTrue(conf, conf.contains("proxy_set_header Host $http_host;"));
        // Equal brace counts catch a block that the template opens but never closes.
        assertEquals(count(conf, '{'), count(conf, '}'));
        // Exactly one command runs: the reload of the nginx binary under the directory given to
        // the constructor.
        assertEquals("[/usr/sbin/nginx -s reload]", client.commands.toString());
        assertTrue(client.disposed);
    }

    @Test
    public void aReloadThatFailsFailsTheWrite() throws Exception {
        RecordingClient client = new RecordingClient();
        // With failing set, the recorder throws on the reload after recording it.
        client.failing = true;
        try {
            agent(client).writeVirtualServerConfig(config());
            fail("a failed reload was taken for a success");
        } catch (IOException e) {
            // The message of the client's exception reaches the caller unchanged.
            assertEquals("nginx: [emerg] unexpected end of file", e.getMessage());
        }
        // Dispose still runs when the reload fails.
        assertTrue(client.disposed);
    }

    private static NginxAgentImpl agent(NginxAgentClient client) throws IOException {
        // Templates load from a relative path, so the test must run with the project root as its
        // working directory.
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_23);
        configuration.setDirectoryForTemplateLoading(new File("src/main/webapp/WEB-INF/nginx"));
        configuration.setDefaultEncoding("UTF-8");
        NginxAgentImpl agent = new NginxAgentImpl("/usr/sbin", "/etc/nginx/conf.d");
        agent.setTemplate(configuration.getTemplate("virtual-server.ftl"));
        agent.setClient(client);
        return agent;
    }

    private static NginxVirtualServerConfig config() {
        NginxVirtualServerConfig config = new NginxVirtualServerConfig();
        config.id = "7";
        config.port = "8080";
        config.serverNames = new String[] {"gis.example", "10.0.0.9"};
        // Two upstreams: gis_1 with two servers and no tactics, and portal_2 with ip_hash and one
        // server; each location points at one of them by name.
        config.upstreamServers = new NginxUpstreamServer[] {
                upstream("gis_1", "", server("10.0.0.1:8090", "2"), server("10.0.0.2:8090", null)),
                upstream("portal_2", "ip_hash;", server("10.0.0.3:8190", "1"))};
        config.locationConfigs = new NginxServerLocationConfig[] {location("/iserver", "http", "gis_1"),
                location("/iportal", "https", "portal_2")};
        return config;
    }

    private static NginxUpstreamServer upstream(String name, String tactics, NginxUpstreamServerInfo... servers) {
        NginxUpstreamServer upstream = new NginxUpstreamServer();
        upstream.name = name;
        upstream.tactics = tactics;
        upstream.servers = servers;
        return upstream;
    }

    private static NginxUpstreamServerInfo server(String host, String weight) {
        NginxUpstreamServerInfo server = new NginxUpstreamServerInfo();
        server.host = host;
        server.weight = weight;
        return server;
    }

    private static NginxServerLocationConfig location(String path, String protocol, String upstream) {
        NginxServerLocationConfig location = new NginxServerLocationConfig();
        location.matcher = new NginxLocationMatcher();
        location.matcher.type = NginxLocationMatcher.Type.PREFIX;
        location.matcher.literal = path;
        location.proxy = new NginxProxyPass();
        location.proxy.protocol = protocol;
        location.proxy.host = upstream;
        return location;
    }

    private static int count(String text, char c) {
        int n = 0;
        for (char ch : text.toCharArray()) {
            n += ch == c ? 1 : 0;
        }
        return n;
    }

    /**
     * Stands in for the remote host and keeps the last uploaded path and content, every command
     * run, and whether dispose was called.
     */
    private static class RecordingClient implements NginxAgentClient {
        String path;
        String content;
        List<String> commands = new ArrayList<>();
        boolean failing;
        boolean disposed;

        @Override
        public String execute(String... cmds) throws IOException {
            for (String cmd : cmds) {
                commands.add(cmd);
                // Throws after adding the command, so the failing reload still appears in
                // commands.
                if (failing) {
                    throw new IOException("nginx: [emerg] unexpected end of file");
                }
            }
            return "";
        }

        @Override
        public void upload(InputStream input, String remotePath) throws IOException {
            // Fails the test if anything is uploaded after dispose, which makes
            // upload-before-dispose part of what both tests check.
            assertFalse(disposed);
            path = remotePath;
            // The whole stream is read into content as UTF-8.
            content = IOUtils.toString(input, StandardCharsets.UTF_8);
        }

        @Override
        public void dispose() {
            disposed = true;
        }
    }
}
