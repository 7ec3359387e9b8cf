/*
 * Declares Keepalived high-availability management: reading, enabling, starting and stopping the
 * master settings, and keeping the list of backup node addresses. It also covers uploading,
 * deleting and syncing Nginx configuration, and managing built-in Nginx nodes.
 */
package com.torrerio.imanager.components;

import com.torrerio.icloud.commontypes.NginxNodeInfo;
import com.torrerio.imanager.commontypes.BackUpNodeInfo;
import com.torrerio.imanager.commontypes.KeepAlivedInfo;

import java.util.List;

import org.apache.commons.fileupload.FileItem;

public interface KeepAlivedComponent {
    /**
     * 获取主服务信息
     *
     * @return
     */
    KeepAlivedInfo getMasterKeepAlivedInfo();

    /**
     * 启动 KeepAlived
     *
     * @param masterKeepAlivedInfo
     */
    void enableKeepAlived(KeepAlivedInfo masterKeepAlivedInfo);

    /**
     * 关闭KeepAlived
     */
    void disableKeepAlived();

    List<BackUpNodeInfo> getBackUpNodeInfo();

    void addBackUpAddress(String ip);

    /**
     * Backup addresses are added by IP string but deleted by int ids.
     */
    void deleteBackUpAddress(int[] ids);

    void startUpKeepAlived(KeepAlivedInfo entity);

    boolean uploadNginxConfig(FileItem nginxFileItem);

    boolean deleteNginxConfig();

    void shutdownKeepAlived();

    boolean existNodeId(int nodeId);

    /**
     * 获取内置Nginx信息
     */
    NginxNodeInfo getBuiltInNginx();

    void syncUpBackUpNodeNginxConfig();

    void addBuiltInNode(String ip);

    String getServerName(int nodeId);

    boolean keepAlivedRunning();

    /**
     * Built-in nodes are removed by string values, unlike the int ids used to delete backup
     * addresses.
     */
    void deleteBuiltInNodes(String[] strs);
}
