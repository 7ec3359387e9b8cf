/*
 * Injects whether the current thread's Shiro subject has one fixed role, set from @Role.value.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import org.apache.shiro.util.ThreadContext;
import org.glassfish.jersey.server.internal.inject.AbstractContainerRequestValueFactory;

/**
 * 使用实例：
 * <pre>
 *     public void demo(@Role("admin") boolean roleAdmin) {}
 * </pre>
 */
public class RoleFactory extends AbstractContainerRequestValueFactory<Boolean> {

    private String role;

    public RoleFactory(String role) {
        this.role = role;
    }

    @Override
    public Boolean provide() {
        // With no subject bound to the thread the answer is false rather than an exception.
        return ThreadContext.getSubject() != null && ThreadContext.getSubject().hasRole(role);
    }
}
