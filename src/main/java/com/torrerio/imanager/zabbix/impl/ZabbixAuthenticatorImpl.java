/*
 * Logs in to a Zabbix server by sending a user.login request with the user name and password from
 * a ZabbixConfig, then returns the string result of the reply. The executor must be set through
 * setExecuter before any login, and the config through setConfig before the no-argument login.
 */
package com.torrerio.imanager.zabbix.impl;

import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Preconditions;
import com.torrerio.imanager.commontypes.ZabbixConfig;
import com.torrerio.imanager.commontypes.ZabbixMapRequest;
import com.torrerio.imanager.commontypes.ZabbixRequest;
import com.torrerio.imanager.commontypes.ZabbixResponse;
import com.torrerio.imanager.zabbix.ZabbixAuthenticator;
import com.torrerio.imanager.zabbix.ZabbixRequestExecutor;
import com.torrerio.imanager.zabbix.fastjson.ZabbixJSON;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class ZabbixAuthenticatorImpl implements ZabbixAuthenticator{
    
    /**
     * Shared by every call; describes a reply whose result is a single string.
     */
    private static final TypeReference<ZabbixResponse<String>> responseType = new TypeReference<ZabbixResponse<String>>(){};
    
    private ZabbixRequestExecutor executor;
    private ZabbixConfig config;
    
    
    public void setExecuter(ZabbixRequestExecutor executer) {
        this.executor = executer;
    }
    public void setConfig(ZabbixConfig config) {
        this.config = config;
    }
    
    @Override
    public String login(ZabbixConfig config) throws IOException {
        ZabbixRequest request = new ZabbixMapRequest().method("user.login").paramEntry("user", config.getUserName()).paramEntry("password", config.getPassword());
        String text = executor.execute(config.getServerUri(), request);
        // An error reply makes ZabbixJSON throw IllegalStateException here, before the result is
        // read.
        String result = ZabbixJSON.parseObject(text,responseType).getResult();
        // Throws IllegalArgumentException with "login zabbix error" when the result is null or
        // empty.
        Preconditions.checkArgument(StringUtils.isNotEmpty(result), "login zabbix error");
        return result;
    }
    
    @Override
    public String login() throws IOException {
        return login(config);
    }
}
