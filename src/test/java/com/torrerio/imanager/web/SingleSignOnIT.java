/*
 * End-to-end test of a CAS login. It checks that the test run's iManager has CAS off, then
 * reserves a free port, copies the webapp with CAS settings pointed at that port, and starts the
 * copy in Jetty. The admin Client on the main iManager creates a user, an app whose address is the
 * second iManager, and a project linking the two. A Browser, which never follows redirects, then
 * walks the flow step by step: casLogin, the CAS form, the ticket callback and the index page. Two
 * more Browsers check a service outside the project and a wrong password. Each Browser call
 * overwrites the Browser's last status, Location and body.
 */
package com.torrerio.imanager.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.Test;

/**
 * Logs in through the CAS server of a second iManager started with cas.enable=true (a copy of the webapp whose
 * settings enable CAS); users, apps and projects are made through the iManager of the test run.
 */
public class SingleSignOnIT {

    @Test
    public void logInThroughCasWhereAProjectGrantsTheService() throws Exception {
        // The test run's own iManager must report casEnable false, so only the copied webapp runs
        // CAS.
        assertFalse(new Client().get("/security/authsetting.json").expect(200).object().getBooleanValue("casEnable"));

        int casPort;
        // Binding port 0 and closing the socket yields a free port number, which the CAS server
        // can then bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            casPort = socket.getLocalPort();
        }
        String cas = "http://localhost:" + casPort + "/cas";
        File webapp = Files.createTempDirectory("imanager-webapp").toFile();
        FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
        File settings = new File(webapp, "WEB-INF/imanager.properties");
        // Each replace only works if the file holds exactly that line; the home is made absolute
        // so it does not depend on Jetty's working directory.
        FileUtils.writeStringToFile(settings, FileUtils.readFileToString(settings, "utf-8")
                .replace("cas.enable=false", "cas.enable=true")
                .replace("cas.home=target/cas-server", "cas.home=" + new File("target/cas-server").getAbsolutePath())
                .replace("cas.port=8443", "cas.port=" + casPort)
                .replace("cas.url=http://localhost:8443/cas", "cas.url=" + cas), "utf-8");

        Server server = new Server(0);
        WebAppContext context = new WebAppContext(webapp.getPath(), "/imanager");
        context.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
                new AnnotationConfiguration()});
        // the test's class path, Jetty included: the CAS server's embedded Jetty is loaded through it
        context.setClassLoader(SingleSignOnIT.class.getClassLoader());
        // Keeps Jetty's JSP container initializer out of the startup scan.
        context.setAttribute("org.eclipse.jetty.containerInitializerExclusionPattern", "org.eclipse.jetty.apache.jsp.*");
        // A failure while starting makes server.start throw, so a broken CAS start fails the test
        // at once instead of on a later request.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        try {
            String imanager = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/imanager";
            Browser browser = new Browser();
            // The body must be exactly this object, so casEnable is the only member.
            assertEquals("{\"casEnable\":true}", browser.get(imanager + "/security/authsetting.json").expect(200).body);

            Client admin = Client.admin();
            String name = "sso" + System.nanoTime();
            // createUser returns the new id, which is linked to the project below as a string.
            int userId = admin.createUser(name, "secret");
            JSONObject app = new JSONObject();
            app.put("name", name);
            // The app's address is the second iManager, whose callback is the service CAS will be
            // asked to accept.
            app.put("address", imanager);
            app.put("type", "iServer");
            admin.post("/web/api/apps.json", app).expect(200);
            // The list endpoints return an object with a list array; idOf finds the new entry by
            // its unique name.
            int appId = idOf(admin.get("/web/api/apps.json").object(), name);
            JSONObject project = new JSONObject();
            project.put("name", name);
            admin.post("/web/api/projects.json", project).expect(200);
            int projectId = idOf(admin.get("/web/api/projects.json").object(), name);
            // Users and apps are attached to the project by posting arrays of id strings.
            admin.post("/web/api/projects/" + projectId + "/users.json", new String[] {String.valueOf(userId)}).expect(200);
            admin.post("/web/api/projects/" + projectId + "/apps.json", new String[] {String.valueOf(appId)}).expect(200);

            // casLogin answers 302 with the CAS login address, which Browser keeps as location.
            browser.get(imanager + "/casLogin").expect(302);
            String login = browser.location;
            assertTrue(login, login.startsWith(cas + "/login?service=" + imanager + "/callback"));
            // Correct credentials make CAS answer 302 back to the service with an ST- ticket in
            // the query.
            browser.logIn(login, name, "secret").expect(302);
            assertTrue(browser.location, browser.location.contains("ticket=ST-"));
            // The callback takes the ticket and, in the Browser's session, redirects to the index
            // path given relative to the server.
            browser.get(browser.location).expect(302);
            assertEquals("/imanager/html/index.html", browser.location);
            // the CAS user (its id, with the attribute username) is linked to an internal user of its own
            assertEquals(name + "_1", browser.get(imanager + "/security/subject.json").expect(200).object().getString("displayName"));

            // An address unrelated to any app, URL-encoded for use as the service parameter.
            String elsewhere = URLEncoder.encode("http://127.0.0.1:9/elsewhere", "utf-8");
            Browser refused = new Browser();
            // CAS answers 200 with an error page rather than redirecting when the service is not
            // granted.
            refused.logIn(cas + "/login?service=" + elsewhere, name, "secret").expect(200);
            assertTrue(refused.body, refused.body.contains("not authorized to use CAS"));

            Browser wrong = new Browser();
            // Same granted service, wrong password: CAS stays on its page with 200 and an error
            // message.
            wrong.logIn(cas + "/login?service=" + URLEncoder.encode(imanager + "/callback?client_name=CasClient", "utf-8"),
                    name, "wrong").expect(200);
            assertTrue(wrong.body, wrong.body.contains("Invalid credentials"));
        } finally {
            server.stop();
            FileUtils.deleteQuietly(webapp);
        }
    }

    /**
     * Linear search of the list; the first item with a matching name wins, and none found raises
     * AssertionError.
     */
    private static int idOf(JSONObject page, String name) {
        for (Object item : page.getJSONArray("list")) {
            if (name.equals(((JSONObject) item).getString("name"))) {
                return ((JSONObject) item).getIntValue("id");
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** A browser without redirects: its cookies, the last status, Location and body. */
    private static class Browser {
        /**
         * Redirect handling is disabled, so every 302 comes back with its Location; the one client
         * keeps cookies across calls.
         */
        private final CloseableHttpClient http = HttpClients.custom().disableRedirectHandling().build();
        int status;
        String location;
        String body;

        Browser get(String url) throws Exception {
            return send(new HttpGet(url));
        }

        /** Fills in and submits the CAS login form of the given login address with its hidden fields (lt, execution, _eventId). */
        Browser logIn(String loginUrl, String username, String password) throws Exception {
            get(loginUrl).expect(200);
            List<NameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("username", username));
            form.add(new BasicNameValuePair("password", password));
            for (String hidden : new String[] {"lt", "execution", "_eventId"}) {
                // Reads each hidden field from the form body just fetched; the value must directly
                // follow the name in double quotes, and fields not found are left out of the form.
                Matcher matcher = Pattern.compile("name=\"" + hidden + "\" value=\"([^\"]*)\"").matcher(body);
                if (matcher.find()) {
                    form.add(new BasicNameValuePair(hidden, matcher.group(1)));
                }
            }
            // Posts to the same login address, so the service query parameter goes along with the
            // form.
            HttpPost post = new HttpPost(loginUrl);
            post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
            return send(post);
        }

        JSONObject object() {
            return JSON.parseObject(body);
        }

        Browser expect(int expected) {
            // The last body is the failure message, which shows the server's answer.
            assertEquals(body, expected, status);
            return this;
        }

        /**
         * Reads the whole entity into body, which releases the connection. location is null when
         * there is no Location header, and body is empty when there is no entity.
         */
        private Browser send(HttpRequestBase request) throws Exception {
            HttpResponse response = http.execute(request);
            status = response.getStatusLine().getStatusCode();
            Header header = response.getFirstHeader("Location");
            location = header == null ? null : header.getValue();
            body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return this;
        }
    }
}
