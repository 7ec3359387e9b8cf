/*
 * Declares the link to the Zabbix monitoring server: reading and updating its configuration,
 * adding and removing hosts, checking host state, and reading host groups, hosts and active
 * triggers. addToZabbix and removeFromZabbix each have a one-argument form and a form that also
 * names a host group. The ICloud-specific methods take a token and product details to create hosts
 * and to remove them.
 */
package com.torrerio.imanager.components;

import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.ProductInfo;
import com.torrerio.icloud.commontypes.ZabbixConfig;
import com.torrerio.icloud.commontypes.ZabbixHost;
import com.torrerio.icloud.commontypes.ZabbixHostGroupInfo;
import com.torrerio.icloud.commontypes.ZabbixHostInfo;
import com.torrerio.icloud.commontypes.ZabbixTriggerInfo;

import java.util.List;

public interface ZabbixComponent {
    // 获取Zabbix配置
    ZabbixConfig getZabbixConfig();

    // 更新Zabbix配置
    boolean updateZabbixConfig(ZabbixConfig zabbixConfig);

    // 添加到Zabbix
    CommonResponse addToZabbix(String nodeId);

    // 添加到Zabbix组
    CommonResponse addToZabbix(String nodeId, String hostGroupName);

    //检查状态
    int checkState(String host);

    // 从Zabbix移除
    CommonResponse removeFromZabbix(String hostId);

    // 从Zabbix组中移除
    CommonResponse removeFromZabbix(String hostId, String hostGroup);

    // 获取Host Group信息
    List<ZabbixHostGroupInfo> getHostGroups(String[] hostGroupIds);

    // 获取告警信息
    List<ZabbixTriggerInfo> getActiveTriggers(String hostGroup);

    /**
     * Returns detailed ZabbixHostInfo for a host group, while getHosts returns ZabbixHost entries
     * for the same kind of argument; choose by the type the caller needs.
     */
    List<ZabbixHostInfo> getHost(String hostGroup);

    /**
     * 获取所有主机名称
     */
    List<ZabbixHost> getHosts(String hostGroup);

    /**
     * 创建IP主机并添加到产品组
     */
    String createHostsForICloud(NodeInfo info, String name, String token, String productName, ProductInfo productInfo);

    /**
     * IP主机群去除用户
     */
    CommonResponse removeFromZabbixForICloud(NodeInfo group, String token);

}
