/*
 * Binds PermissionExpressionInvocationHandlerProvider as a singleton Jersey
 * ResourceMethodInvocationHandlerProvider through an HK2 binder, so permission checks wrap
 * resource method calls. Returning true marks the feature as enabled.
 */
package com.torrerio.ibase.shiroext.reflection;

import javax.inject.Singleton;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider;

public class PermissionExpressionFeature implements Feature {
    @Override
    public boolean configure(FeatureContext context) {
        context.register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(PermissionExpressionInvocationHandlerProvider.class).to(ResourceMethodInvocationHandlerProvider.class)
                        .in(Singleton.class);
            }
        });
        return true;
    }
}
