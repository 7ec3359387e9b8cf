package com.torrerio.imanager.it;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The files of the containers that the Docker Engine stand-in (stubs/docker_engine.py) keeps, read as docker cp does.
 */
public class Containers {

    private static final CloseableHttpClient http = HttpClients.createDefault();

    /** The text of a file of the container, or null when it has no such file. */
    public static String file(String containerId, String path) throws IOException {
        // The path is appended as it is, so it must be a plain path that needs no URL escaping.
        HttpGet get = new HttpGet(Nodes.DOCKER + "/containers/" + containerId + "/archive?path=" + path);
        try {
            HttpResponse response = http.execute(get);
            // A 404 means the container has no such file. The body is then left unread and the
            // finally block frees the connection.
            if (response.getStatusLine().getStatusCode() == 404) {
                return null;
            }
            try (InputStream in = response.getEntity().getContent();
                 TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
                // Only the first entry of the archive is read. Reading the tar stream after
                // getNextTarEntry yields that entry's bytes alone.
                tar.getNextTarEntry();
                return IOUtils.toString(tar, StandardCharsets.UTF_8);
            }
        } finally {
            get.releaseConnection();
        }
    }
}
