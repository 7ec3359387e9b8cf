/*
 * Injects the Shiro subject bound to the current thread, or null when none is bound. It is used as
 * a single shared INSTANCE.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.glassfish.jersey.server.internal.inject.AbstractContainerRequestValueFactory;

public class SubjectFactory extends AbstractContainerRequestValueFactory<Subject>{

    public static final SubjectFactory INSTANCE = new SubjectFactory();

    private SubjectFactory() {

    }

    @Override
    public Subject provide() {
        return ThreadContext.getSubject();
    }
}
