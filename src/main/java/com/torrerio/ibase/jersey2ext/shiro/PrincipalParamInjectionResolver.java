/*
 * Routes @Principal-annotated injection points to PrincipalFactoryProvider, which supplies their
 * values per request.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;

import org.glassfish.jersey.server.internal.inject.ParamInjectionResolver;

public class PrincipalParamInjectionResolver extends ParamInjectionResolver<Principal> {

    public PrincipalParamInjectionResolver() {
        super(PrincipalFactoryProvider.class);
    }

}
