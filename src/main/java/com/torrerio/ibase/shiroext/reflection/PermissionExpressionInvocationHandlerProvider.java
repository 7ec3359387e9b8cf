/*
 * create runs once per resource method and builds its MethodPermissionExpression up front. The
 * handler it returns resolves the permission from each call's arguments and checks it against the
 * Shiro subject bound to the current thread. Only then does it invoke the method reflectively.
 * Unannotated methods get null, so they get no permission handler from here.
 */
package com.torrerio.ibase.shiroext.reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider;

/**
 * Checks the {@code @PermissionExpression} of a resource method against the current Shiro subject, with the real
 * arguments of the call, before the method runs: 401 without an authenticated subject, 403 without the permission.
 */
public class PermissionExpressionInvocationHandlerProvider implements ResourceMethodInvocationHandlerProvider {

    @Override
    public InvocationHandler create(Invocable invocable) {
        final MethodPermissionExpression expression;
        try {
            expression = MethodPermissionExpression.of(invocable.getHandlingMethod(), invocable.getDefinitionMethod());
        } catch (RuntimeException e) {
            final IllegalStateException error = new IllegalStateException(
                    "invalid @PermissionExpression on " + invocable.getHandlingMethod(), e);
            return (resource, method, args) -> {
                throw new InvocationTargetException(error);
            };
        }
        if (expression == null) {
            return null;
        }
        return (resource, method, args) -> {
            // The check comes before method.invoke, so a refused call never reaches the resource.
            checkPermission(expression.resolve(args));
            return method.invoke(resource, args);
        };
    }

    private static void checkPermission(String permission) throws InvocationTargetException {
        Subject subject = ThreadContext.getSubject();
        // Authentication is checked before permission, so an anonymous caller gets 401 rather than
        // 403.
        if (!SubjectPermissions.isAuthenticated(subject)) {
            // The error is wrapped in InvocationTargetException, the form in which method.invoke
            // reports exceptions thrown by the method itself, so it is handled as if the method
            // had thrown it.
            throw new InvocationTargetException(new WebApplicationException(Response.Status.UNAUTHORIZED));
        }
        if (!SubjectPermissions.isPermitted(subject, permission)) {
            throw new InvocationTargetException(new ForbiddenException());
        }
    }
}
