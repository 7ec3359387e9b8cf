/*
 * Integration tests that run against a started iManager and the Elasticsearch server named in its
 * imanager.properties. The first test goes through the /elasticsearch/ proxy: an anonymous call is
 * refused, and then an admin stores, searches and reads a document, which the finally block
 * deletes. The second test drives ElasticSearchInitor and ElasticSearchValidator straight against
 * es.address with a fresh index. It checks that a second init leaves an existing index as it was,
 * and that validation fails on a missing index. The replicas helper reads settings back through
 * the proxy, so both tests depend on a logged-in admin Client.
 */
package com.torrerio.imanager.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.init.ElasticSearchInitor;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.start.validation.ElasticSearchValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * Job: Elasticsearch. The index es.indexName is made at the start when it is missing, and /elasticsearch/* is passed
 * on to es.address (here stubs/elasticsearch.py) for logged-in users.
 */
public class ElasticSearchIT {

    /**
     * Ends in a slash, so the index name is appended with no separator of its own.
     */
    private static final String ES = "/elasticsearch/";

    @Test
    public void theProxyPassesCallsOnToTheIndexMadeAtTheStart() throws Exception {
        String index = setting("es.indexName");
        // A fresh Client carries no login, so the proxy must answer 401 before anything is
        // forwarded.
        new Client().get(ES + index).expect(401);
        Client admin = Client.admin();
        // replicas returns the setting as text, so the index made at the start is expected to hold
        // zero replicas.
        assertEquals("0", replicas(admin, index));

        JSONObject doc = new JSONObject();
        doc.put("service", "it-es");
        doc.put("message", "a map tile was served");
        String path = ES + index + "/_doc/it-proxy";
        admin.put(path, doc).expect(201);
        try {
            JSONObject query = JSONObject.parseObject("{\"query\": {\"match\": {\"message\": \"tile\"}}}");
            // size=1 caps the returned hits, but total still counts every match, so a total of 1
            // shows that only this document matches "tile".
            JSONObject hits = admin.post(ES + index + "/_search?size=1", query).expect(200).object().getJSONObject("hits");
            assertEquals(1, hits.getJSONObject("total").getIntValue("value"));
            assertEquals("it-proxy", hits.getJSONArray("hits").getJSONObject(0).getString("_id"));
            assertEquals("it-es", admin.get(path).expect(200).object().getJSONObject("_source").getString("service"));
            // A missing index comes back as 404 with Elasticsearch's own error body, so the proxy
            // forwards error responses as they are.
            assertEquals("index_not_found_exception", admin.get(ES + "it-missing/_doc/1").expect(404).object()
                    .getJSONObject("error").getString("type"));
        } finally {
            // Runs even when an assertion fails, so the fixed id it-proxy is gone before the next
            // run.
            admin.delete(path).expect(200);
        }
    }

    @Test
    public void theIndexIsMadeOnlyWhenMissingAndTheStartStopsWithoutIt() throws Exception {
        String address = setting("es.address");
        // The nanoTime suffix gives a name no earlier run has used, so the first init has to
        // create the index.
        String index = "it-initor-" + System.nanoTime();
        Client admin = Client.admin();
        ElasticSearchInitor initor = new ElasticSearchInitor();
        // The initor talks to the backend address directly rather than through the proxy, and gets
        // the index appended as a path.
        initor.setAddress(address + "/" + index);
        initor.setPutEntity("{\"settings\": {\"number_of_replicas\": 0}}");
        initor.init();
        try {
            assertEquals("0", replicas(admin, index));
            admin.put(ES + index + "/_doc/1", "{\"service\": \"it-es\"}").expect(201);
            // The second init asks for 2 replicas; the checks that follow expect 0 and the stored
            // document, so an existing index is neither rebuilt nor changed.
            initor.setPutEntity("{\"settings\": {\"number_of_replicas\": 2}}");
            initor.init();
            assertEquals("0", replicas(admin, index));
            admin.get(ES + index + "/_doc/1").expect(200);

            ElasticSearchValidator validator = new ElasticSearchValidator();
            validator.setAddress(address + "/" + index);
            assertTrue(validator.process());
            validator.setAddress(address + "/it-missing");
            try {
                // For a missing index the validator throws IllegalArgumentException, and its
                // message carries the Elasticsearch error type.
                validator.process();
                fail("validated a missing index");
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("index_not_found_exception"));
            }
        } finally {
            // Removes the whole test index, documents included.
            admin.delete(ES + index).expect(200);
        }
    }

    /**
     * Elasticsearch answers GET /<index> with an object keyed by the index name, holding
     * settings.index.number_of_replicas as a string.
     */
    private static String replicas(Client admin, String index) throws IOException {
        return admin.get(ES + index).expect(200).object().getJSONObject(index).getJSONObject("settings")
                .getJSONObject("index").getString("number_of_replicas");
    }

    /** A setting of the started iManager: its imanager.properties, in $IMANAGER_CONFIG or WEB-INF. */
    private static String setting(String key) throws IOException {
        // When IMANAGER_CONFIG is unset, the fallback path is relative, so the tests must run from
        // the project root. getProperty returns null for an absent key.
        String dir = System.getenv("IMANAGER_CONFIG");
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(dir == null ? "src/main/webapp/WEB-INF" : dir, "imanager.properties"))) {
            properties.load(in);
        }
        return properties.getProperty(key);
    }
}
