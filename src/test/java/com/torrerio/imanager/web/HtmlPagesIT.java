/*
 * Tests of the HTML pages and of the error shown after a failed start. The first test uses Clients
 * against the running iManager: an anonymous user, the admin, and a freshly made plain user whose
 * login is refused on a protected page. The second test starts its own Jetty on a copy of the
 * webapp whose settings enable CAS with a nonexistent home. It then checks that an API path and a
 * page both answer 500 with a message naming imanager-cas.xml. The temporary copy and the server
 * are removed in finally.
 */
package com.torrerio.imanager.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrerio.imanager.it.Client;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.Test;

public class HtmlPagesIT {

    @Test
    public void pagesRenderAndAskForALogin() throws Exception {
        Client anonymous = new Client();
        assertTrue(anonymous.get("/html/login.html").expect(200).body.contains("'/imanager/security/tokens.json'"));
        // An anonymous request for a protected page gets a 303 with an empty body rather than the
        // page.
        assertTrue(anonymous.get("/html/index.html").expect(303).body.isEmpty());

        Client admin = Client.admin();
        assertTrue(admin.get("/html/index.html").expect(200).body.contains("/imanager/web/api/users.json"));
        // No status is asserted here, only that the body is the 404 page.
        assertTrue(admin.get("/html/nothing-here.html").body.contains("<h1>404</h1>"));

        String name = "page" + System.nanoTime();
        admin.createUser(name, "secret");
        Client user = Client.login(name, "secret");
        // The new user holds no admin rights, so the user management page redirects with 303.
        user.get("/html/usermanage.html").expect(303);
        // For the admin the page answers 200 but with the 404 page in its body.
        assertTrue(admin.get("/html/usermanage.html").expect(200).body.contains("<h1>404</h1>"));
    }

    @Test
    public void aFailedStartAnswersWithItsReason() throws Exception {
        // A temporary copy keeps the project's own settings untouched; finally deletes it.
        File webapp = Files.createTempDirectory("imanager-webapp").toFile();
        FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
        File settings = new File(webapp, "WEB-INF/imanager.properties");
        // The replace calls only change anything if these exact lines are in the file; otherwise
        // the start would not fail and the 500 checks would break.
        FileUtils.writeStringToFile(settings, FileUtils.readFileToString(settings, "utf-8")
                .replace("cas.enable=false", "cas.enable=true")
                .replace("cas.home=target/cas-server", "cas.home=/nonexistent/cas"), "utf-8");

        // Port 0 lets the system pick a free port, read back from the connector below.
        Server server = new Server(0);
        WebAppContext context = new WebAppContext(webapp.getPath(), "/imanager");
        context.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
                new AnnotationConfiguration()});
        server.setHandler(context);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            for (String path : new String[] {"/web/api/users", "/html/login.html"}) {
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                        new java.net.URL("http://localhost:" + port + "/imanager" + path).openConnection();
                // Both a JSON API path and a static page answer 500, so every request sees the
                // start failure.
                assertEquals(path, 500, connection.getResponseCode());
                // With a status of 400 or more, HttpURLConnection serves the body through
                // getErrorStream, not getInputStream.
                String message = org.apache.commons.io.IOUtils.toString(connection.getErrorStream(), "utf-8");
                assertTrue(message, message.contains("imanager-cas.xml"));
            }
        } finally {
            server.stop();
            FileUtils.deleteQuietly(webapp);
        }
    }
}
