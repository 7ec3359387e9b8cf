package com.torrerio.imanager.components;

import com.torrerio.imanager.commontypes.ZabbixHistory;
import com.torrerio.imanager.commontypes.ZabbixHost;
import com.torrerio.imanager.commontypes.ZabbixHostInterface;
import com.torrerio.imanager.commontypes.ZabbixHostStatus;
import com.torrerio.imanager.commontypes.ZabbixItemDataType;
import com.torrerio.imanager.commontypes.ZabbixItemType;
import com.torrerio.imanager.commontypes.ZabbixItemValueType;
import com.torrerio.imanager.commontypes.ZabbixStatus;
import com.torrerio.imanager.commontypes.ZabbixTemplate;
import com.torrerio.imanager.commontypes.ZabbixTrigger;
import com.torrerio.imanager.commontypes.ZabbixTriggerPriority;
import com.torrerio.imanager.commontypes.ZabbixUserMacro;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 服务监控
 *
 */
public interface MonitoringComponent {

    /**
     *
     * 创建 host
     * @param host 主机名称
     * @param status 主机状态
     * @param visibleName 可见名字
     * @param interfaces 主机接口
     * @param templates 监控模板
     * @param macros 用户宏
     * @param proxyHostId zabbix_proxy主机id，使用proxy监控
     * @return
     * @throws IOException
     */
    String createHost(String host, ZabbixHostStatus status, String visibleName, List<ZabbixHostInterface> interfaces,
                                List<ZabbixTemplate> templates, List<ZabbixUserMacro> macros, String proxyHostId) throws IOException;

    /**
     * Every operation in this interface is declared to throw IOException, and host, item, trigger,
     * macro and proxy ids are passed and returned as strings.
     */
    void deleteHost(String hostId) throws IOException;

    /**
     *
     * 获取 host
     * @param id
     * @return
     * @throws IOException
     */
    ZabbixHost getHost(String id) throws IOException;


    /**
     * 创建 host item
     * @param  hostId hostid
     * @param  name 监控项名称
     * @param  key_ key 如: system.cpu.load[percpu,avg1]
     * @param  units 单位
     * @param  type 监控项类型
     * @param  dataType 数据类型
     * @param  valueType 值类型
     * @param  status 监控项状态
     * @param  interval 间隔时间
     * @param  description 描述信息
     * @return  itemid
     * @throws IOException
     */
    String createItem(String hostId, String name, String key_, String units, ZabbixItemType type,
                           ZabbixItemDataType dataType, ZabbixItemValueType valueType,
                           ZabbixStatus status, int interval, String description) throws IOException;


    /**
     * 获取 template item
     * @param temp_id 模板名称
     * @return ZabbixTemplate
     * @throws IOException
     */
    ZabbixTemplate geTemplate(String temp_id) throws IOException;

    /**
     * 获取监控项最新数据
     * @param hostId 主机id
     * @param itemId 监控项id
     * @return String
     * @throws IOException
     */
    String getItemLastValue(String hostId, String itemId) throws IOException;

    /**
     * 根据 item key 获取监控项最新数据
     * @param host 主机ip
     * @param key_ item 的唯一标识
     * @return String
     * @throws IOException
     */
    String getItemLastValueByKey(String host, String key_) throws IOException;


    /**
     * 获取 历史数据
     * @param hostId 主机id
     * @param itemId 监控项id
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return List<ZabbixHistory>
     * @throws IOException
     */
    List<ZabbixHistory> getHistoryDatasByDateRange(String hostId, String itemId, long startTime, long endTime) throws  IOException;

    /**
     * 获取 历史数据
     * @param hostId 主机id
     * @param itemId 监控项id
     * @param count 数量
     * @return List<ZabbixHistory>
     * @throws IOException
     */
    List<ZabbixHistory> getHistoryDatasByCount(String hostId, String itemId, int count) throws  IOException;

    /**
     * 创建告警
     * @param desc 告警描述
     * @param priority 告警等级
     * @param status  告警状态
     * @param expression 告警指标表达式，包含指标阈值，时间内阈值超过次数，指标计算方式（最大，最小，平均）
     * @return java.lang.String 返回 triggerId
     * @throws IOException io异常
     */
    String createTrigger(String desc, ZabbixTriggerPriority priority, ZabbixStatus status, String expression) throws IOException;

    /**
     * 更新告警属性
     * @param zabbixTrigger 告警实体
     * @throws IOException IO异常
     */
    void updateTrigger(ZabbixTrigger zabbixTrigger) throws IOException;

    /**
     * 获取 trigger
     * @param triggerId 告警id
     * @return com.torrerio.imanager.commontypes.ZabbixTrigger
     * @throws IOException io异常
     */
    ZabbixTrigger getTrigger(String triggerId) throws IOException;

    /**
     * 删除 trigger
     * @param triggerId 告警id
     * @throws IOException IO异常
     */
    void deleteTrigger(String triggerId) throws IOException;

    /**
     * 使能 trigger
     * @param triggerId
     * @throws IOException
     */
    void enableTrigger(String triggerId) throws IOException;

    /**
     * 关闭 trigger
     * @param triggerId
     * @throws IOException
     */
    void disableTrigger(String triggerId) throws IOException;

    /**
     * 创建 host 用户宏
     * @param hostId 主机id
     * @param macroName 宏名称
     * @param macroVal 宏值
     * @return java.lang.String 用户宏id
     * @throws IOException io异常
     */
    String createUserMacro(String hostId, String macroName, String macroVal) throws IOException;

    /**
     * 导入模板
     * @param templateVal 模板信息
     * @return true 导入成功 false 导入失败
     * @throws IOException IO异常
     */
    boolean importTemplate( String templateVal) throws IOException;

    /**
     * 修改用户宏
     * @param hostId 主机id
     * @param userMacros userMacros
     * @throws IOException IO异常
     */
    void updateHostMacros(String hostId, Map<String, String> userMacros) throws IOException;

    /**
     * 获取 host id
     * @param host 主机名称
     * @return host id
     */
    String getHostId(String host) throws IOException;

    /**
     *  创建 zabbixProxy
     * @param proxyName zabbixProxy name
     * @return proxy id
     */
    String createZabbixProxy(String proxyName) throws IOException;

    /**
     * 获取 zabbixProxy id
     * @param proxyName zabbixProxy name
     * @return proxy id
     */
    String getZabbixProxyId(String proxyName) throws IOException;

}
