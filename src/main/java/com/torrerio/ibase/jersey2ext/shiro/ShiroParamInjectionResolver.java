/*
 * Routes @Subject-annotated injection points to ShiroContextFactoryProvider, which supplies the
 * subject per request.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import com.torrerio.ibase.jersey2ext.shiro.annotations.Subject;

import org.glassfish.jersey.server.internal.inject.ParamInjectionResolver;

public class ShiroParamInjectionResolver extends ParamInjectionResolver<Subject> {

    public ShiroParamInjectionResolver() {
        super(ShiroContextFactoryProvider.class);
    }

}
