/*
 * Registers the three injection mechanisms with Jersey's HK2 container so resource methods can
 * take @Subject, @Role and @Principal parameters. For each annotation it binds a singleton
 * ValueFactoryProvider that picks a per-request factory, and a singleton InjectionResolver for
 * that annotation type that delegates to the provider. Each factory reads the thread-bound Shiro
 * subject when a request is served.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Role;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Subject;

import javax.inject.Singleton;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.glassfish.hk2.api.InjectionResolver;
import org.glassfish.hk2.api.TypeLiteral;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.spi.internal.ValueFactoryProvider;

public class ShiroFeature implements Feature {
    @Override
    public boolean configure(FeatureContext context) {
        context.register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(SubjectFactory.class).to(SubjectFactory.class).in(Singleton.class);
                bind(ShiroContextFactoryProvider.class).to(ValueFactoryProvider.class).in(Singleton.class);
                // The TypeLiteral keeps the generic type, so the resolver is found as the
                // InjectionResolver for exactly this annotation.
                bind(ShiroParamInjectionResolver.class).to(new TypeLiteral<InjectionResolver<Subject>>() {}).in(Singleton.class);

                bind(RoleFactory.class).to(RoleFactory.class).in(Singleton.class);
                bind(RoleFactoryProvider.class).to(ValueFactoryProvider.class).in(Singleton.class);
                bind(RoleParamInjectionResolver.class).to(new TypeLiteral<InjectionResolver<Role>>() {}).in(Singleton.class);

                bind(PrimaryPrincipalFactory.class).to(PrimaryPrincipalFactory.class).in(Singleton.class);
                bind(PrincipalFactoryProvider.class).to(ValueFactoryProvider.class).in(Singleton.class);
                // The Principal resolver is bound with proxying turned off, both in general and
                // for the same scope, so the container uses the instance itself.
                bind(PrincipalParamInjectionResolver.class).to(new TypeLiteral<InjectionResolver<Principal>>() {})
                        .in(Singleton.class)
                        .proxy(false)
                        .proxyForSameScope(false);
            }
        });
        // Returning true reports to JAX-RS that the feature was configured.
        return true;
    }
}
