/*
 * Supplies the current Shiro subject to parameters annotated with @Subject, using the shared
 * SubjectFactory instance.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import com.torrerio.ibase.jersey2ext.shiro.annotations.Subject;

import org.glassfish.hk2.api.Factory;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.spi.internal.ValueFactoryProvider;

public class ShiroContextFactoryProvider implements ValueFactoryProvider {


    @Override
    public PriorityType getPriority() {
        return Priority.NORMAL;
    }

    @Override
    public Factory<?> getValueFactory(Parameter parameter) {
        Subject subject = parameter.getAnnotation(Subject.class);
        if (subject == null) {
            return null;
        }
        Class<?> target = parameter.getRawType();
        Factory result = null;
        // Only a parameter whose raw type is Shiro's Subject or a subtype gets the factory; any
        // other type returns null, so this provider does not serve it.
        if (org.apache.shiro.subject.Subject.class.isAssignableFrom(target)) {
            result = SubjectFactory.INSTANCE;
        }
        return result;
    }
}
