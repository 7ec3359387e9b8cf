/*
 * Turns a @Role annotation into the matching value factory: one role yields a single boolean, a
 * list yields an array of booleans.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import com.torrerio.ibase.jersey2ext.shiro.annotations.Role;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.hk2.api.Factory;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.spi.internal.ValueFactoryProvider;

public class RoleFactoryProvider implements ValueFactoryProvider {


    @Override
    public PriorityType getPriority() {
        return Priority.NORMAL;
    }

    @Override
    public Factory<?> getValueFactory(Parameter parameter) {
        Role annotation = parameter.getAnnotation(Role.class);
        if (annotation == null) {
            return null;
        }
        String role = annotation.value();
        String[] roles = annotation.values();
        // StringUtils.isEmpty counts both null and "" as empty, and ArrayUtils.isEmpty counts null
        // or a zero-length array.
        boolean roleEmpty = StringUtils.isEmpty(role);
        boolean rolesEmpty = ArrayUtils.isEmpty(roles);
        // Exactly one of value and values must be set; neither set throws here, when the parameter
        // is resolved.
        if (roleEmpty && rolesEmpty) {
            throw new IllegalStateException("set Role.value or Role.values either.");
        }
        // For example, @Role("admin") yields RoleFactory("admin"), while @Role(values={"a","b"})
        // yields RolesFactory(["a","b"]).
        if (!roleEmpty && !rolesEmpty) {
           throw new IllegalStateException("set Role.value or Role.values either, not both.");
        } else if(!roleEmpty) {
            return new RoleFactory(role);
        } else {
            return new RolesFactory(roles);
        }
    }

}
