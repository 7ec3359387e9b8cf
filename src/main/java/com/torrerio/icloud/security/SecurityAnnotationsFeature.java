/*
 * Registers with Jersey an HK2 binding that installs SecurityAnnotationsValueFactoryProvider as a
 * singleton ValueFactoryProvider. Resource parameters annotated @Role or @User are then filled by
 * it.
 */
package com.torrerio.icloud.security;

import javax.inject.Singleton;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.spi.internal.ValueFactoryProvider;

public class SecurityAnnotationsFeature implements Feature {
    @Override
    public boolean configure(FeatureContext context) {
        context.register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(SecurityAnnotationsValueFactoryProvider.class).to(ValueFactoryProvider.class).in(Singleton.class);
            }
        });
        // Returning true tells Jersey the feature was enabled.
        return true;
    }
}
