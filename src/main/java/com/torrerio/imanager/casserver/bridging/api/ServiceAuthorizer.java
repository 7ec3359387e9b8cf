package com.torrerio.imanager.casserver.bridging.api;

/**
 * 服务安全认证器，用于对Service对象的安全认证。
 */
public interface ServiceAuthorizer {
    /**
     * 通用授权过滤接口。
     * @param authenticationId 经过认证的主体Id
     * @param service 指代任意类型服务，包括WebService
     * @return 通过为true
     */
    boolean isPermit(String authenticationId, String service);

}
