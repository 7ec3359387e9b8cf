/*
 * Injects the single principal of a fixed class, looked up with Shiro's oneByType. The class is
 * set once per annotated parameter.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import org.apache.shiro.subject.PrincipalCollection;

class PrincipalByTypeFactory extends AbstractPrincipalFactory<Object> {

    private Class<?> type;

    public PrincipalByTypeFactory(Class<?> type) {
        this.type = type;
    }

    @Override
    protected Object doProvide(PrincipalCollection principalCollection) {
        return principalCollection.oneByType(type);
    }

    Class<?> getType() {
        return type;
    }
}
