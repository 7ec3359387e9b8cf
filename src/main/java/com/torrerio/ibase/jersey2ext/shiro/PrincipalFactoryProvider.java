/*
 * Chooses which principal factory serves a parameter, based on its @Principal annotation. A bare
 * annotation gets one shared primary-principal factory held in a field, while a typed annotation
 * gets a new factory for that class.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;

import org.glassfish.hk2.api.Factory;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.spi.internal.ValueFactoryProvider;

public class PrincipalFactoryProvider implements ValueFactoryProvider {

    private PrimaryPrincipalFactory primaryFactory = new PrimaryPrincipalFactory();

    public PrincipalFactoryProvider() {
    }


    @Override
    public PriorityType getPriority() {
        return Priority.NORMAL;
    }

    @Override
    public Factory<?> getValueFactory(Parameter parameter) {
        Principal annotation = parameter.getAnnotation(Principal.class);
        if (annotation == null) {
            // Returning null means this provider does not handle parameters without @Principal.
            return null;
        }
        Class<?> type = annotation.value();
        // The annotation's default is Principal.class itself, so a bare @Principal gets
        // primaryFactory; @Principal(User.class) instead gets a new
        // PrincipalByTypeFactory(User.class).
        if (Principal.class.equals(annotation.value())) {
            return primaryFactory;
        }
        return new PrincipalByTypeFactory(type);
    }
}
