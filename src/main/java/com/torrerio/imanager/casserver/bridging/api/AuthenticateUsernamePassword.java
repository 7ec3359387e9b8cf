package com.torrerio.imanager.casserver.bridging.api;

/**
 * 用户名密码认证接口。
 */
public interface AuthenticateUsernamePassword {

    /**
     * 核对用户名密码。
     * @param username 用户名
     * @param password 密码
     * @return 认证结果
     */
    String authenticate(String username, String password);
}
