/*
 * Injection contract by which an implementing class receives the service authorizer;
 * CheckServicePermissionAction implements it.
 */
package com.torrerio.imanager.casserver.bridging.api;

/**
 * 将bussness服务内接口暴露给casserver core。
 */
public interface ServiceAuthorizerAware {
    void setServiceAuthorizer(ServiceAuthorizer serviceAuthorizer);
}
