package com.torrerio.imanager.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * Remote and local variants are both obtained from NginxAgentClientFactory.
 */
public interface NginxAgentClient {

    /**
     * 上传(本地)文件到主机，如果路径中的目录不存在，自动新建
     *
     * @param inputStream 文件输入流
     * @param destFile    目标存放路径
     */
    void upload(InputStream inputStream, String destFile) throws IOException;

    /**
     * 执行命令
     *
     * @param cmds   命令
     * @return 输出流
     */
    String execute(String... cmds) throws IOException;

    /**
     * Releases the client once upload and execute calls are finished.
     */
    void dispose();
}
