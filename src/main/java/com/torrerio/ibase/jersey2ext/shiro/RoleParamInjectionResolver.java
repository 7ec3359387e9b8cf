/*
 * Routes @Role-annotated injection points to RoleFactoryProvider, which supplies their values per
 * request.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import com.torrerio.ibase.jersey2ext.shiro.annotations.Role;

import org.glassfish.jersey.server.internal.inject.ParamInjectionResolver;

public class RoleParamInjectionResolver extends ParamInjectionResolver<Role> {

    public RoleParamInjectionResolver() {
        super(RoleFactoryProvider.class);
    }

}
