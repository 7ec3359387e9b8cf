package com.torrerio.imanager.components;

import com.torrerio.imanager.commontypes.InspectChangedInfo;
import com.torrerio.imanager.commontypes.WebScenarioInfo;

import java.io.IOException;
import java.util.List;

/**
 * 应用拨测
 */
public interface InspectComponent {

    /**
     * 注入应用服务
     *
     * @throws IOException
     */
    void injectServices() throws IOException;

    /**
     * 更新应用服务
     *
     * @throws IOException
     */
    void synchronizeServices() throws IOException;

    /**
     * 同步单个应用
     *
     * @param appId
     * @throws IOException
     */
    void synchronizeAppServices(long appId) throws IOException;

    /**
     * 获取web scenario（监听网页)
     *
     * @param appId
     * @return
     * @throws IOException
     */
    List<WebScenarioInfo> getWebScenario(long appId) throws IOException;

    /**
     * 删除应用
     *
     * @param appIds
     */
    void deleteApps(List<String> appIds);

    /**
     * 获取服务监听变更信息
     *
     * @param appId
     * @return
     */
    InspectChangedInfo getInspectChangedInfo(long appId);

    /**
     * 删除 web scenario
     * @param ids
     * @throws IOException
     */
    void deleteWebScenario(String[] ids) throws IOException;
}
