/*
 * Checks that getting an SSH client does not connect by itself. get returns a client even for an
 * unreachable port or a blank host. Each failure then surfaces as an IOException from the first
 * command or upload, and the client can still be disposed afterward.
 */
package com.torrerio.icloud.impl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrerio.icloud.api.SSHClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * A machine without SSH: the client is had at once, its commands and uploads fail with the reason.
 */
public class SSHClientManagerImplTest {

    @Test
    public void aMachineWithoutSshFailsItsCommandsAndUploads() {
        SSHClientManagerImpl manager = new SSHClientManagerImpl();
        // Port 1 with a two-second connect timeout makes the connection fail quickly.
        manager.setPort(1);
        manager.setConnectTimeout(2000);
        SSHClient client = manager.get("127.0.0.1", "root", "secret");
        try {
            client.execute("cd /etc");
            fail("a command ran without a connection");
        } catch (IOException e) {
            // The message begins with the user, host and port of the target, and the upload below
            // expects the same prefix.
            assertTrue(e.getMessage(), e.getMessage().startsWith("SSH connection to root@127.0.0.1:1 failed"));
        }
        try {
            client.upload(new ByteArrayInputStream(new byte[0]), "/etc/nginx/conf.d/1.conf");
            fail("an upload went without a connection");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("SSH connection to root@127.0.0.1:1 failed"));
        }
        client.dispose();
        try {
            // get accepts a blank host, and this exact message is raised only when the command
            // runs.
            manager.get(" ", "root", "secret").execute("cd /etc");
            fail("a command ran without an address");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().equals("no address to connect to"));
        }
    }
}
