/*
 * Injection contract through which an implementing class receives the UserAttribute lookup it will
 * call.
 */
package com.torrerio.imanager.casserver.bridging.api;

public interface UserAttributeAware {
    void setUserAttribute(UserAttribute userAttribute);
}
