/*
 * Each instance owns an HttpClient with redirects turned off and its own cookie store. It keeps
 * the status and body of the last response in public fields, so calls chain as
 * post(...).expect(201).object(). login posts the credentials to the token endpoint and fails
 * unless it gets 201. Every later request of that instance carries the cookies it received. A Host
 * header set by host() is added to every request until it is reset to null.
 */
package com.torrerio.imanager.it;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client of the started iManager (system property imanager.url), keeping the session cookie of its login.
 */
public class Client {

    /**
     * Server root, taken from -Dimanager.url or defaulting to localhost; every path is appended to
     * it.
     */
    public static final String BASE = System.getProperty("imanager.url", "http://localhost:8390/imanager");

    /**
     * Redirects are not followed, so a 3xx status reaches expect unchanged.
     */
    private final CloseableHttpClient http = HttpClients.custom().disableRedirectHandling().build();

    /**
     * status and body hold only the last response; each request overwrites them.
     */
    public int status;
    public String body;
    private String host;

    public static Client admin() throws IOException {
        return login("admin", "admin");
    }

    public static Client login(String user, String password) throws IOException {
        Client client = new Client();
        // The body is a String, so withBody sends it unchanged.
        client.post("/security/tokens.json", "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}");
        // Fails with the response body as the message unless the token endpoint answered 201.
        assertEquals(client.body, 201, client.status);
        return client;
    }

    public int createUser(String name, String password) throws IOException {
        com.alibaba.fastjson.JSONObject user = new com.alibaba.fastjson.JSONObject();
        user.put("username", name);
        user.put("password", password);
        // The created user's id is the whole response body, parsed as an int.
        return Integer.parseInt(post("/web/api/users.json", user).expect(201).body);
    }

    /** Makes a department (parent 0: at the top); returns its id. */
    public int createDepartment(String name, int parentId) throws IOException {
        com.alibaba.fastjson.JSONObject department = new com.alibaba.fastjson.JSONObject();
        department.put("depName", name);
        department.put("parentId", parentId);
        // The department id comes back as text in the msg field.
        return Integer.parseInt(post("/web/api/departments.json", department).expect(200).object().getString("msg"));
    }

    /** Sends the Host header given (null: the one of the address) with the requests that follow. */
    public Client host(String value) {
        host = value;
        return this;
    }

    public Client get(String path) throws IOException {
        return send(new HttpGet(BASE + path));
    }

    public Client post(String path, Object json) throws IOException {
        return send(withBody(new HttpPost(BASE + path), json));
    }

    public Client put(String path, Object json) throws IOException {
        return send(withBody(new HttpPut(BASE + path), json));
    }

    public Client delete(String path) throws IOException {
        return send(new HttpDelete(BASE + path));
    }

    /**
     * Parses the body of the last response, so call it right after the request it belongs to.
     */
    public <T> T json(Class<T> type) {
        return JSON.parseObject(body, type);
    }

    public com.alibaba.fastjson.JSONObject object() {
        return JSON.parseObject(body);
    }

    public com.alibaba.fastjson.JSONArray array() {
        return JSON.parseArray(body);
    }

    /**
     * The body serves as the failure message; returns this so calls can chain.
     */
    public Client expect(int expected) {
        assertEquals(body, expected, status);
        return this;
    }

    private HttpRequestBase withBody(HttpEntityEnclosingRequestBase request, Object json) {
        // A String is taken as ready JSON text; anything else is serialized with fastjson, so new
        // String[] {"5"} becomes ["5"].
        String text = json instanceof String ? (String) json : JSON.toJSONString(json);
        request.setEntity(new StringEntity(text, ContentType.APPLICATION_JSON));
        return request;
    }

    private Client send(HttpRequestBase request) throws IOException {
        if (host != null) {
            request.setHeader("Host", host);
        }
        HttpResponse response = http.execute(request);
        status = response.getStatusLine().getStatusCode();
        // A reply with no entity leaves body as the empty string rather than null.
        body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        return this;
    }
}
