/*
 * Serves an install script built from a text template, which is set directly or loaded from a
 * classpath resource. getScriptContent fills the template's three format arguments with the
 * server's base URL, a setup-config URL that repeats the caller's query string, and the
 * URL-encoded id. It returns the result as an attachment named by formatting fileName with the id.
 * The Host header and the query string must pass character whitelists before they are copied into
 * the script.
 */
package com.torrerio.imanager.impl.web;

import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class SetupScriptResource {

    private String template;

    /**
     * Has no default. It is a format pattern with the id as its only argument.
     */
    private String fileName;

    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * Reads the resource through the context class loader as UTF-8, whatever charset is later used
     * for the response.
     */
    public void setTemplateResourceName(String resourceName) throws IOException {
        try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName)) {
            setTemplate(IOUtils.toString(stream, Charsets.UTF_8));
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    private Charset charset = Charsets.UTF_8;

    @GET
    public Response getScriptContent(@HeaderParam("Host") String host,
                                     @QueryParam(value = "id") String id,
                                     @Context HttpServletRequest request) throws UnsupportedEncodingException {
        InputStream stream;

        if(StringUtils.startsWith(host,"127.0.0.1") || StringUtils.startsWith(host,"localhost")){
            return Response.ok("127.0.0.1/localhost is not supported.", MediaType.TEXT_PLAIN_TYPE).build();
        }

        String queryString = request.getQueryString();
        if (!matchesOrNull(host, "[A-Za-z0-9.:\\[\\]-]*") || !matchesOrNull(queryString, "[A-Za-z0-9._~%&=+:-]*")) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Invalid request.").type(MediaType.TEXT_PLAIN_TYPE).build();
        }
        String scriptId = id == null ? null : URLEncoder.encode(id, "UTF-8");

        String baseUrl = request.getScheme() + "://" + host + request.getContextPath();
        // The arguments are positional: the template's placeholders receive the base URL, the
        // setup-config URL and the encoded id, in that order.
        String content = String.format(Locale.ENGLISH, template, baseUrl,
                baseUrl + "/packages/setupconfig" + '?' + queryString,
                scriptId);
        // The script's bytes use the configured charset, which may differ from the UTF-8 used to
        // read the template.
        stream = new ByteArrayInputStream(content.getBytes(charset));
        return Response.ok()
                .header("Content-Transfer-Encoding","binary")
                .header("Content-Disposition","attachment; filename=\"" + String.format(Locale.ENGLISH, fileName, id) + "\"")
                .entity(stream)
                .build();
    }

    private static boolean matchesOrNull(String value, String pattern) {
        return value == null || value.matches(pattern);
    }

}
