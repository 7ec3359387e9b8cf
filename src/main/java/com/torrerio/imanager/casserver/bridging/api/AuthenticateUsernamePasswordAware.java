/*
 * Injection contract by which an implementing class receives the username-and-password checker it
 * will call.
 */
package com.torrerio.imanager.casserver.bridging.api;

/**
 * 将bussness服务内接口暴露给casserver core。
 */
public interface AuthenticateUsernamePasswordAware {

    void setAuthenticateUsernamePassword(AuthenticateUsernamePassword authenticateUsernamePassword);
}
