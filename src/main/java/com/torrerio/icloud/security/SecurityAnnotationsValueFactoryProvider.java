/*
 * Supplies values for resource method parameters that carry @Role or @User: a RoleFactory built
 * from the annotation's value, or the shared UserFactory.
 */
package com.torrerio.icloud.security;

import com.torrerio.ibase.jersey2ext.shiro.RoleFactory;
import com.torrerio.icloud.security.annotations.Role;
import com.torrerio.icloud.security.annotations.User;

import org.glassfish.hk2.api.Factory;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.spi.internal.ValueFactoryProvider;

public class SecurityAnnotationsValueFactoryProvider implements ValueFactoryProvider {

    @Override
    public PriorityType getPriority() {
        return Priority.NORMAL;
    }

    @Override
    public Factory<?> getValueFactory(Parameter parameter) {
        Role role = parameter.getAnnotation(Role.class);
        if (role != null) {
            return new RoleFactory(role.value());
        }
        if (parameter.getAnnotation(User.class) != null) {
            return UserFactory.INSTANCE;
        }
        // Null tells Jersey this provider does not handle the parameter, leaving it to other
        // providers. @Role is checked first, so a parameter with both annotations gets the role
        // factory.
        return null;
    }
}
