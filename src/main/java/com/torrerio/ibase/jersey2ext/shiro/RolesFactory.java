/*
 * Injects one boolean per configured role, in the order listed in @Role.values.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.shiro.util.ThreadContext;
import org.glassfish.jersey.server.internal.inject.AbstractContainerRequestValueFactory;

/**
 * 使用实例：
 * <pre>
 *     public void demo(@Role(values={"admin", "role1"}) boolean[] roles) {}
 * </pre>
 */
public class RolesFactory extends AbstractContainerRequestValueFactory<boolean[]> {

    private String[] roles;

    public RolesFactory(String[] roles) {
        // Copies the array so later changes to the caller's array do not alter the roles checked.
        this.roles = ArrayUtils.clone(roles);
    }


    @Override
    public boolean[] provide() {
        // hasRoles answers in list order, so {"admin","role1"} gives e.g. [true,false]; with no
        // subject, a new boolean[2] gives all false.
        return ThreadContext.getSubject() != null ? ThreadContext.getSubject().hasRoles(Arrays.asList(roles)) : new boolean[roles.length];
    }
}
