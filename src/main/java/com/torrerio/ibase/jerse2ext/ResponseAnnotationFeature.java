/*
 * Registers a response filter for each resource method that carries ResponseContent,
 * ResponseStatus or both; methods with neither get no filter. A missing content annotation is
 * passed as null and a missing status as NO_STATUS, and ResponseAnnotationFilter reads both as
 * leaving that part of the response alone.
 */
package com.torrerio.ibase.jerse2ext;

import com.torrerio.ibase.jerse2ext.annotations.ResponseContent;
import com.torrerio.ibase.jerse2ext.annotations.ResponseStatus;

import java.lang.reflect.Method;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;

public class ResponseAnnotationFeature implements DynamicFeature {

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        Method method = resourceInfo.getResourceMethod();
        // Without a Java method there are no annotations to read.
        if (method == null) {
            return;
        }
        ResponseContent content = method.getAnnotation(ResponseContent.class);
        ResponseStatus status = method.getAnnotation(ResponseStatus.class);
        if (content == null && status == null) {
            return;
        }
        context.register(new ResponseAnnotationFilter(content == null ? null : content.value(),
                status == null ? ResponseAnnotationFilter.NO_STATUS : status.value()));
    }
}
