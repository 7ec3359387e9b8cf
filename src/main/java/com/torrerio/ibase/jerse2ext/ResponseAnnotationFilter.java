/*
 * Rewrites successful responses from one annotated resource method. An empty body is replaced with
 * a new instance of the content class, sent as JSON with status 200. A configured status is
 * applied last, so it overrides that 200.
 */
package com.torrerio.ibase.jerse2ext;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ResponseAnnotationFilter implements ContainerResponseFilter {

    /**
     * Marker for no configured status; -1 is never a valid HTTP status code.
     */
    static final int NO_STATUS = -1;

    private final Class<?> content;
    private final int status;

    public ResponseAnnotationFilter(Class<?> content, int status) {
        this.content = content;
        this.status = status;
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        // Responses outside the 2xx family, such as errors and redirects, pass through untouched.
        if (responseContext.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
            return;
        }
        // Only empty bodies are filled; for example, a 204 from a void method becomes a 200
        // carrying a new content instance.
        if (content != null && !responseContext.hasEntity()) {
            responseContext.setEntity(newContent(), responseContext.getEntityAnnotations(), MediaType.APPLICATION_JSON_TYPE);
            responseContext.setStatus(Response.Status.OK.getStatusCode());
        }
        if (status != NO_STATUS) {
            responseContext.setStatus(status);
        }
    }

    private Object newContent() {
        try {
            // The class needs an accessible no-argument constructor; if it lacks one, filtering
            // fails with IllegalStateException.
            return content.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("cannot create response content " + content.getName(), e);
        }
    }
}
