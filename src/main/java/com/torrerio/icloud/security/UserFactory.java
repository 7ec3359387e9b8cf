package com.torrerio.icloud.security;

import com.torrerio.ibase.jersey2ext.shiro.AbstractPrincipalFactory;

import org.apache.shiro.subject.PrincipalCollection;

/**
 * The name of the logged-in user: the realms put it into the subject as its {@code String} principal.
 */
public class UserFactory extends AbstractPrincipalFactory<String> {

    /**
     * Shared single instance; the constructor is private, so no other instance can be created.
     */
    public static final UserFactory INSTANCE = new UserFactory();

    private UserFactory() {
    }

    @Override
    protected String doProvide(PrincipalCollection principalCollection) {
        // Returns the first String principal in the collection, or null when it holds none.
        return principalCollection.oneByType(String.class);
    }
}
