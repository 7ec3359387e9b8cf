package com.torrerio.imanager.api;

/**
 * 获取NginxAgentClient实例的工厂类
 */
public interface NginxAgentClientFactory {

    /**
     * 获取远程NginxAgentClient实例
     * @param ssl 是否采用ssl
     * @param host 主机IP
     * @param username 用户名
     * @param password 密码
     * @return NginxAgentClient实例
     */
    NginxAgentClient getClient(boolean ssl, String host, String username, String password);

    /**
     * 获取本地NginxAgentClient实例
     * @param basePath 基准路径
     * @return NginxAgentClient实例
     */
    NginxAgentClient getClient(String basePath);

}
