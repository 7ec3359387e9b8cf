package com.torrerio.imanager.components;

import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.icloud.commontypes.NginxNodeInfo;
import com.torrerio.icloud.commontypes.NginxUrlInfo;
import com.torrerio.icloud.commontypes.NodePerformanceInfo;
import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.imanager.commontypes.NginxLocationEntity;
import com.torrerio.imanager.commontypes.NginxLocationInfo;
import com.torrerio.imanager.commontypes.NginxServerInfo;
import com.torrerio.imanager.commontypes.NginxUrlEntity;

import java.util.List;

/**
 * Calls are keyed by three different ids: nodeId for a cluster, vhId for a virtual host and urlId
 * for a location. deleteNginxConfs takes a nodeId and deleteNginxConf takes a vhId, so the two
 * differ by one letter but remove at different scopes. updateNginxUrl takes an NginxUrlInfo and
 * updateNginxLocation takes an NginxLocationInfo, so the two updates are not interchangeable. The
 * int in getRealTimePerformance is named hours here but interval in NodeComponent, so its unit is
 * not fixed across the two interfaces.
 */
public interface NginxAgentComponent {
    /**
     * 获取 Nginx 集群下所有 Url
     *
     * @param nodeId      集群Id
     * @return Nginx Url 的列表
     */
    List<NginxUrlEntity> getNginxAllUrl(String nodeId);

    /**
     * 获取 Nginx 指定 IP 下的所有 Url
     *
     * @param nodeId      集群Id
     * @param serverName  虚拟主机的域名
     * @return Nginx Url 的列表
     */
    List<NginxUrlEntity> getNginxUrls(String nodeId, String serverName);

    /**
     * 创建 nginx 配置文件
     *
     * @param url     url的url的信息
     * @param ip      ip地址
     * @param port    端口号
     * @return 创建Nginx配置文件的结果对象,成功: Boolean.TRUE 失败: Boolean.FALSE
     */
    CommonResponse createNginxConf(NginxUrlEntity url, String ip, int port);

    /**
     * 删除 nginx 配置文件
     *
     * @param nodeId 集群Id
     * @return        删除Nginx配置文件的结果对象,成功: Boolean.TRUE 失败: Boolean.FALSE
     */
    CommonResponse deleteNginxConfs(String nodeId);

    /**
     * 删除 nginx 配置文件(根据vhId)
     *
     * @param vhId     虚拟主机Id
     * @return 删除Nginx配置文件的结果对象,成功: Boolean.TRUE 失败: Boolean.FALSE
     */
    CommonResponse deleteNginxConf(String vhId);

    /**
     * nginx 添加虚拟主机
     *
     * @param nodeId      集群Id
     * @param serverName   虚拟主机的域名
     * @param comment      虚拟主机的备注
     * @return            添加虚拟主机的结果对象,成功: Boolean.TRUE 失败: Boolean.FALSE
     */
    CommonResponse addNginxServer(String nodeId, String serverName, String comment);

    /**
     * nginx 删除虚拟主机
     *
     * @param vhId 虚拟主机Id
     * @return 删除虚拟主机的结果对象,成功: Boolean.TRUE 失败: Boolean.FALSE
     */
    CommonResponse removeNginxServer(String vhId);

    /**
     * nginx 添加 url
     * @param vhId     虚拟主机Id
     * @param url      虚拟路径
     * @param ip       ip地址
     * @param port     端口号
     * @return 添加url的结果对象,成功: Boolean.TRUE 失败: Boolean.FALSE
     */
    CommonResponse addNginxLocation(String vhId, NginxLocationEntity url, String ip, int port);

    /**
     * nginx 删除 url
     *
     * @param urlId urlId
     * @return 删除nginx URL的结果对象,成功: Boolean.TRUE 失败: Boolean.FALSE
     */
    CommonResponse removeNginxLocation(String urlId);

    /**
     * nginx 更新 url状态
     * @param url url的url对象
     * @return 更新url的结果对象,成功: Boolean.TRUE 失败: Boolean.FALSE
     */
    CommonResponse updateNginxUrl(NginxUrlInfo url);

    /**
     * nginx 更新 url
     *
     * @param url url的url对象
     * @return 更新url的结果对象,成功: Boolean.TRUE 失败: Boolean.FALSE
     */
    CommonResponse updateNginxLocation(NginxLocationInfo url);

    /**
     * nginx 更新虚拟主机
     *
     * @param vh 虚拟主机的虚拟主机对象
     * @return 更新虚拟主机的结果对象,成功: Boolean.TRUE 失败: Boolean.FALSE
     */
    CommonResponse updateNginxServer(NginxServerInfo vh);

    /**
     * 获取信息
     *
     * @param url 虚拟路径
     * @param vhId 虚拟主机Id
     * @return 获得的实体对象
     */
    NginxUrlEntity getNginxUrlEntity(String url, String vhId);

    /**
     * 获取信息
     *
     * @param url 虚拟路径
     * @param vhId 虚拟主机Id
     * @return 获得的实体对象
     */
    NginxLocationEntity getNginxLocationEntity(String url, String vhId);

    /**
     * 获取Nginx信息
     * @param nodeId 节点id
     */
    NginxNodeInfo getNginxNode(String nodeId);

    /**
     * 删除nginx节点(停止服务和监控)
     */
    CommonResponse deleteNginxNode(String[] ids);

    /**
     * 将nginx节点纳入管理
     */
    CommonResponse importNginxNode(NginxNodeInfo info);

    /**
     * 获得虚拟主机id对应的服务器id
     */
    List<String> getServerNodeIds(String[] serverIds);

    /**
     * 获得所有的appId
     */
    List<String> getAppIds();

    /**
     * 设置阈值
     */
    boolean updateThreshold(String nodeId, ThresholdEntity info);

    /**
     * 停止监控
     */
    boolean disableThreshold(String nodeId);

    /**
     * 开启监控
     */
    boolean enableThreshold(String nodeId);

    /**
     * 获取实时指标
     */
    NodePerformanceInfo getRealTimePerformance(String nodeId, MetricType type, int hours);

    /**
     * 更新config文件和JSON文件
     *
     * @param locationInfo 待更新的URL
     * @return 更新结果
     */
    CommonResponse updateLocationInfoAndNginxConf(NginxLocationInfo locationInfo);

    /**
     * 更新虚拟主机的内容,和config关联
     *
     * @param v 待更新的虚拟主机信息
     * @return 更新结果
     */
    CommonResponse updateServersAndNginxConf(NginxLocationEntity v);

    /**
     * Unlike every other method here, this takes no node, virtual host or URL id. Its only input
     * is a duration in minutes.
     */
    boolean isBuiltIn(int durationInMinutes);

}
