/*
 * Injects the subject's primary principal, converted with String.valueOf. A null primary principal
 * becomes the text "null", not a null reference.
 */
package com.torrerio.ibase.jersey2ext.shiro;

import org.apache.shiro.subject.PrincipalCollection;

class PrimaryPrincipalFactory extends AbstractPrincipalFactory {

    protected String toPrincipalString(PrincipalCollection principalCollection) {
        return String.valueOf(principalCollection.getPrimaryPrincipal());
    }

    @Override
    protected Object doProvide(PrincipalCollection principalCollection) {
        return toPrincipalString(principalCollection);
    }
}
