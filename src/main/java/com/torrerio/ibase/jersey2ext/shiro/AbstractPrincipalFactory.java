/*
 * Base for request value factories that read the current Shiro subject from the thread context and
 * turn its principals into an injected value. Subclasses implement only doProvide, which never
 * sees a null collection.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.glassfish.jersey.server.internal.inject.AbstractContainerRequestValueFactory;

public abstract class AbstractPrincipalFactory<T> extends AbstractContainerRequestValueFactory<T> {

    @Override
    public T provide() {
        Subject subject = ThreadContext.getSubject();
        // No subject bound to this thread, or a subject without principals, both inject null
        // without calling doProvide.
        PrincipalCollection principalCollection = subject == null ? null : subject.getPrincipals();
        if (principalCollection == null) {
            return null;
        } else {
            return doProvide(principalCollection);
        }
    }

    protected abstract T doProvide(PrincipalCollection principalCollection);

}
