/*
 * Runs keepalived high availability for this manager instance and the built-in nginx node that
 * goes with it. Settings are stored per manager ID through KeepAlivedDao. The keepalived container
 * is created or removed through KeepAlivedContainer, and KeepAlivedStatusManager tracks whether it
 * is running. Backup nodes receive plain HTTP POSTs to fixed API paths appended to their stored
 * address: startup info, shutdown, and a delete-then-upload of the local nginx .conf files. Nginx
 * config lives in the directory named by the NGINX_CONF_PATH environment variable; uploads are
 * written there and then reloaded through the nginx agent of one registered built-in node.
 */
package com.torrerio.imanager.components.impl;

import com.alibaba.fastjson.JSON;
import com.github.dockerjava.api.model.Container;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.commontypes.NginxNodeInfo;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodeSource;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryNodesRequest;
import com.torrerio.icloud.dao.NginxNodeDao;
import com.torrerio.icloud.impl.CheckAddressHelper;
import com.torrerio.imanager.api.NginxAgentClient;
import com.torrerio.imanager.api.NginxAgentClientFactory;
import com.torrerio.imanager.commontypes.BackUpNodeInfo;
import com.torrerio.imanager.commontypes.KeepAlivedInfo;
import com.torrerio.imanager.components.KeepAlivedComponent;
import com.torrerio.imanager.dao.BuiltInNodeDao;
import com.torrerio.imanager.dao.KeepAlivedDao;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;

public class KeepAlivedComponentImpl implements KeepAlivedComponent {
    /**
     * These paths are appended directly to a backup node's stored address, so that address must
     * already carry scheme, host and port with no trailing slash.
     */
    private static final String SHUTDOWN_PATH = "/web/api/keepAlived/shutdown.json";
    private static final String NGINX_CONFIG_PATH = "/web/api/keepAlived/nginxConfig.json";
    private static final String NGINX_CONFIG_DELETED_PATH = "/web/api/keepAlived/nginxConfig/deleted.json";
    private static final String STARTUP_PATH = "/web/api/keepAlived/startup.json";

    /**
     * When this variable is unset or blank, getNginxConfPath returns "", getBuiltInNginx returns
     * null, and file operations work on the empty path.
     */
    private static final String NGINX_CONF_PATH_ENV_KEY = "NGINX_CONF_PATH";
    /**
     * Docker reports container names with a leading slash; only the first name of each container
     * is compared, ignoring case.
     */
    private static final String BUILT_IN_CONTAINER_NAME = "/imanager-nginx";

    /**
     * Appended to the node's nginx path: "/usr/sbin" + "/nginx -s reload" gives "/usr/sbin/nginx
     * -s reload".
     */
    private String reloadCmd = "/nginx -s reload";
    /**
     * This value and nginxConfDirPath are only reported as path and confpath of the built-in node;
     * conf files are read from the environment-variable directory instead.
     */
    private String nginxExePath = "/usr/sbin";
    private String nginxConfDirPath = "/etc/nginx/conf.d";
    private String builtInNginxName = "default";

    private Node node;
    private CloseableHttpClient httpClient;
    private KeepAlivedDao keepAlivedDao;
    private BuiltInNodeDao builtInNodeDao;
    private NginxNodeDao nginxNodeDao;
    private NginxAgentClientFactory nginxAgentClientFactory;
    private IManagerIDHelper iManagerIDHelper;

    private CheckAddressHelper checkAddressHelper = new CheckAddressHelper();
    /**
     * The status manager gets its container only through setKeepAlivedContainer, so that setter
     * has to run before start or keepAlivedRunning is used.
     */
    private KeepAlivedStatusManager statusManager = new KeepAlivedStatusManager();
    private KeepAlivedContainer keepAlivedContainer;

    public void setBuiltInNginxName(String builtInNginxName) {
        // A null or empty value keeps the name "default".
        if (StringUtils.isNotEmpty(builtInNginxName)) {
            this.builtInNginxName = builtInNginxName;
        }
    }

    public void setiManagerIDHelper(IManagerIDHelper iManagerIDHelper) {
        this.iManagerIDHelper = iManagerIDHelper;
    }

    public void setNginxAgentClientFactory(NginxAgentClientFactory nginxAgentClientFactory) {
        this.nginxAgentClientFactory = nginxAgentClientFactory;
    }

    public void setBuiltInNodeDao(BuiltInNodeDao builtInNodeDao) {
        this.builtInNodeDao = builtInNodeDao;
    }

    public void setKeepAlivedDao(KeepAlivedDao keepAlivedDao) {
        this.keepAlivedDao = keepAlivedDao;
    }

    public void setNginxNodeDao(NginxNodeDao nginxNodeDao) {
        this.nginxNodeDao = nginxNodeDao;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public void setKeepAlivedContainer(KeepAlivedContainer keepAlivedContainer) {
        this.keepAlivedContainer = keepAlivedContainer;
        this.statusManager.setKeepAlivedContainer(this.keepAlivedContainer);
    }

    public void setClient(CloseableHttpClient client) {
        this.httpClient = client;
    }

    public void setReloadCmd(String reloadCmd) {
        this.reloadCmd = reloadCmd;
    }

    public void setNginxExeFilePath(String nginxExeFilePath) {
        this.nginxExePath = nginxExeFilePath;
    }

    public void setCheckAddressHelper(CheckAddressHelper checkAddressHelper) {
        this.checkAddressHelper = checkAddressHelper;
    }

    public void setNginxConfDirPath(String nginxConfDirPath) {
        this.nginxConfDirPath = nginxConfDirPath;
    }

    @Override
    public KeepAlivedInfo getMasterKeepAlivedInfo() {
        KeepAlivedInfo keepAlivedInfo = keepAlivedDao.getKeepAlivedInfo(iManagerIDHelper.getImanagerID());
        // A stored record that is not master is hidden the same way as a missing one: the caller
        // gets a blank object, never null.
        if (keepAlivedInfo != null && keepAlivedInfo.isMaster) {
            return keepAlivedInfo;
        }
        return new KeepAlivedInfo();
    }

    @Override
    public void enableKeepAlived(KeepAlivedInfo keepAlivedInfo) {
        // The caller's object is changed in place. defaultString replaces only null, so an empty
        // interface name is kept as it is.
        keepAlivedInfo.enable = true;
        keepAlivedInfo.isMaster = true;
        keepAlivedInfo.interfaceName = StringUtils.defaultString(keepAlivedInfo.interfaceName, "eth0");
        startUpKeepAlived(keepAlivedInfo);
        this.statusManager.start();
    }

    @Override
    public void disableKeepAlived() {
        // Monitoring stops before the container is removed. Shutdown requests to backups are sent
        // last, and each failure is ignored.
        this.statusManager.stop();
        shutdownKeepAlived();
        List<BackUpNodeInfo> backUpNodeInfos = getBackUpNodeInfo();
        if (CollectionUtils.isNotEmpty(backUpNodeInfos)) {
            backUpNodeInfos.forEach(backUpNodeInfo -> sendShutdown(backUpNodeInfo.address + SHUTDOWN_PATH));
        }
    }

    @Override
    public List<BackUpNodeInfo> getBackUpNodeInfo() {
        List<BackUpNodeInfo> backUpNodeInfos = keepAlivedDao.getBackUpNodeInfo(iManagerIDHelper.getImanagerID());
        return backUpNodeInfos;
    }

    @Override
    public void addBackUpAddress(String address) {
        // Order: require keepalived enabled, check reachability, quietly return on a duplicate
        // (ignoring case), store, then notify. An unreachable address throws.
        if (!isEnabled()) {
            throw new IllegalArgumentException("KeepAlived is disabled!");
        }
        if (this.checkAddressHelper.isReachable(address)) {
            //检测已经存在的地址
            List<BackUpNodeInfo> backUpNodeInfos = getBackUpNodeInfo();
            if (CollectionUtils.isNotEmpty(backUpNodeInfos)) {
                for (BackUpNodeInfo backUpNodeInfo : backUpNodeInfos) {
                    if (StringUtils.equalsIgnoreCase(backUpNodeInfo.address, address)) {
                        return;
                    }
                }
            }

            //入库
            keepAlivedDao.insertBackUpAddress(iManagerIDHelper.getImanagerID(), address);
            KeepAlivedInfo keepAlivedInfo = getKeepAlivedInfo();
            // A backup is sent startup info and config only when this instance is an enabled
            // master with a non-blank virtual IP; otherwise it is stored only.
            if (keepAlivedInfo.enable && keepAlivedInfo.isMaster && StringUtils.isNotBlank(keepAlivedInfo.virtualIP)) {
                //发送通知
                sendKeepAlivedInfo(address + STARTUP_PATH, keepAlivedInfo);
                pushNginxConfig(address);
            }
            return;
        }
        throw new IllegalArgumentException("address (" + address + ") unreachable!");
    }

    @Override
    public void deleteBackUpAddress(int[] ids) {
        // Each address is sent a shutdown before its rows are deleted. The results are ignored, so
        // rows are deleted even when a node cannot be reached.
        List<String> addresses = keepAlivedDao.getBackUpAddress(ids);
        for (String address : addresses) {
            sendShutdown(address + SHUTDOWN_PATH);
        }

        keepAlivedDao.deleteBackUpAddress(ids);
    }

    @Override
    public void startUpKeepAlived(KeepAlivedInfo keepAlivedInfo) {
        // The record is always keyed by this manager's ID and is inserted or updated depending on
        // whether one exists; the container is then created from the same info.
        keepAlivedInfo.iManagerID = iManagerIDHelper.getImanagerID();

        //入库
        if (keepAlivedDao.getKeepAlivedInfo(keepAlivedInfo.iManagerID) == null) {
            keepAlivedDao.insertKeepAlivedInfo(keepAlivedInfo);
        } else {
            keepAlivedDao.updateKeepAlivedInfo(keepAlivedInfo);
        }

        //创建container
        createContainer(keepAlivedInfo);
    }

    @Override
    public void shutdownKeepAlived() {
        //设置数据库中禁用
        keepAlivedDao.disableKeepAlived(iManagerIDHelper.getImanagerID());
        //移除container
        this.keepAlivedContainer.remove();
    }

    @Override
    public void syncUpBackUpNodeNginxConfig() {
        // Does nothing while keepalived is disabled, so backups keep their last pushed config.
        if (!isEnabled()) {
            return;
        }
        List<BackUpNodeInfo> backUpNodeInfos = getBackUpNodeInfo();
        if (CollectionUtils.isNotEmpty(backUpNodeInfos)) {
            backUpNodeInfos.forEach(backUpNodeInfo -> pushNginxConfig(backUpNodeInfo.address));
        }
    }

    @Override
    public boolean uploadNginxConfig(FileItem fileItem) {
        try {
            if (fileItem != null) {
                // The uploaded name is resolved inside the conf directory; a name such as
                // "../x.conf" resolves outside it and the method returns false without writing.
                File target = new File(getNginxConfPath(), fileItem.getName());
                if (!isInsideDirectory(new File(getNginxConfPath(), "."), target)) {
                    return false;
                }
                fileItem.write(target);
            }

            //reload
            reloadNginxNodes();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteNginxConfig() {
        // listFiles gives null when the directory cannot be listed; that case and every delete
        // failure still return true.
        File[] files = listNginxConfigFiles();
        if (files != null) {
            for (File file : files) {
                FileUtils.deleteQuietly(file);
            }
        }
        return true;
    }

    @Override
    public boolean existNodeId(int nodeId) {
        // Negative ids, such as the -1 given to the built-in node, are reported as existing
        // without a lookup.
        if (nodeId < 0) {
            return true;
        }
        return this.builtInNodeDao.existNodeId(nodeId);
    }

    @Override
    public NginxNodeInfo getBuiltInNginx() {
        if (StringUtils.isBlank(getNginxConfPath())) {
            return null;
        }
        // Starts the container and status manager when keepalived is enabled, even if the method
        // then returns null because a built-in node id is already registered.
        startBuiltInNginx();
        if (CollectionUtils.isNotEmpty(this.builtInNodeDao.selectNodeIds())) {
            return null;
        }

        List<Container> containers = keepAlivedContainer.listContainers(true);
        if (CollectionUtils.isNotEmpty(containers)) {
            for (Container container : containers) {
                if (StringUtils.equalsIgnoreCase(container.getNames()[0], BUILT_IN_CONTAINER_NAME)) {
                    NginxNodeInfo nginxNodeInfo = new NginxNodeInfo();
                    nginxNodeInfo.nodeInfo = new NodeInfo();
                    // The built-in node gets the fixed id -1 and the container id as its uuid.
                    nginxNodeInfo.nodeInfo.id = -1;
                    nginxNodeInfo.nodeInfo.uuid = container.getId();
                    nginxNodeInfo.nodeInfo.userName = "admin";
                    nginxNodeInfo.nodeInfo.nodeName = builtInNginxName;
                    nginxNodeInfo.nodeInfo.nodeSource = NodeSource.IMPORTED;
                    nginxNodeInfo.nodeInfo.description = "built-in nginx";
                    nginxNodeInfo.confpath = getNginxConfDirPath();
                    nginxNodeInfo.path = getNginxExePath();
                    return nginxNodeInfo;
                }
            }
        }
        return null;
    }

    @Override
    public void addBuiltInNode(String nodeId) {
        builtInNodeDao.insertNodeId(Integer.valueOf(nodeId));
    }

    @Override
    public String getServerName(int nginxNodeId) {
        KeepAlivedInfo keepAlivedInfo = getKeepAlivedInfo();
        // The virtual IP is returned only when keepalived is enabled, running, and the id belongs
        // to a registered node whose resource type is NGINX; every other case gives "".
        if (!keepAlivedInfo.enable || !this.statusManager.keepAlivedRunning()) {
            return "";
        }

        List<NodeInfo> nodeInfos = queryNginxNodes();
        if (nodeInfos != null) {
            for (NodeInfo nodeInfo : nodeInfos) {
                if (nodeInfo != null && StringUtils.equalsIgnoreCase("NGINX", nodeInfo.resourceType) && nodeInfo.id == nginxNodeId) {
                    return keepAlivedInfo.virtualIP;
                }
            }
        }
        return "";
    }

    @Override
    public boolean keepAlivedRunning() {
        // When keepalived is disabled this reports true, so only an enabled setup can report not
        // running.
        if (!isEnabled()) {
            return true;
        }

        return this.statusManager.keepAlivedRunning();
    }

    @Override
    public void deleteBuiltInNodes(String[] ids) {
        this.builtInNodeDao.deleteNodeIds(ids);
    }

    private KeepAlivedInfo getKeepAlivedInfo() {
        KeepAlivedInfo keepAlivedInfo = keepAlivedDao.getKeepAlivedInfo(iManagerIDHelper.getImanagerID());
        // Never returns null; a missing record yields a default object, and isEnabled reads its
        // enable flag.
        if (keepAlivedInfo == null) {
            return new KeepAlivedInfo();
        }
        return keepAlivedInfo;
    }


    private void startBuiltInNginx() {
        try {
            if (isEnabled()) {
                // Start failures are swallowed, so getBuiltInNginx goes on even when the container
                // cannot start.
                this.keepAlivedContainer.start();
                this.statusManager.start();
            }
        } catch (Exception ignore) {
            // ignore
        }
    }

    private String getNginxConfPath() {
        return StringUtils.defaultIfBlank(System.getenv(NGINX_CONF_PATH_ENV_KEY), "");
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        // A separator is appended to the prefix so that a base "/conf" does not accept
        // "/conf2/a.conf"; canonical paths resolve ".." and symbolic links before the comparison.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    private String getNginxExePath() {
        return nginxExePath;
    }

    private String getNginxConfDirPath() {
        return nginxConfDirPath;
    }

    private boolean isEnabled() {
        KeepAlivedInfo keepAlivedInfo = getKeepAlivedInfo();
        return keepAlivedInfo.enable;
    }

    private void pushNginxConfig(String address) {
        // The deleted request is always sent before the upload, and neither result is checked.
        sendNginxConfigDeleted(address + NGINX_CONFIG_DELETED_PATH);
        sendNginxConfigFiles(address + NGINX_CONFIG_PATH);
    }

    private void reloadNginxNodes() {
        List<NodeInfo> nodeInfos = queryNginxNodes();
        if (nodeInfos != null) {
            // Nodes are tried in order; the first reload that does not throw IOException ends the
            // loop, so at most one node is reloaded.
            for (NodeInfo nodeInfo : nodeInfos) {
                NginxAgentClient nginxAgentClient = nginxAgentClientFactory.getClient(nodeInfo.uuid);
                NginxNodeInfo nginxNodeInfo = nginxNodeDao.selectNginxNode(String.valueOf(nodeInfo.id));
                try {
                    nginxAgentClient.execute(nginxNodeInfo.path + this.reloadCmd);
                    break;
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    private List<NodeInfo> queryNginxNodes() {
        // Returns null when no built-in node ids are registered or the query returns no page.
        List<?> ids = builtInNodeDao.selectNodeIds();
        if (CollectionUtils.isNotEmpty(ids)) {
            QueryNodesRequest request = new QueryNodesRequest();
            request.ids = ids.toArray(new String[ids.size()]);
            request.pageSize = -1;
            Page nodesResult = node.queryNodes(request);
            if (nodesResult != null) {
                return (List<NodeInfo>) nodesResult.getList();
            }
        }
        return null;
    }

    private boolean sendKeepAlivedInfo(String url, KeepAlivedInfo keepAlivedInfo) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(JSON.toJSONString(keepAlivedInfo), ContentType.APPLICATION_JSON));
        return executeRequest(httpPost);
    }

    private boolean sendShutdown(String url) {
        HttpPost httpPost = new HttpPost(url);
        return executeRequest(httpPost);
    }

    private boolean sendNginxConfigDeleted(String url) {
        HttpPost httpPost = new HttpPost(url);
        return executeRequest(httpPost);
    }

    private boolean sendNginxConfigFiles(String url) {
        File[] files = listNginxConfigFiles();
        // A directory that cannot be listed sends nothing and returns true; an empty listing still
        // posts an empty multipart body.
        if (files != null) {
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            ContentType contentType = ContentType.MULTIPART_FORM_DATA;
            HttpPost httpPost = new HttpPost(url);
            for (File file : files) {
                // Each file becomes a binary part whose field name and file name are both the
                // file's name.
                multipartEntityBuilder.addBinaryBody(file.getName(), file, contentType, file.getName());
            }
            httpPost.setEntity(multipartEntityBuilder.build());
            return executeRequest(httpPost);
        }
        return true;
    }

    private File[] listNginxConfigFiles() {
        String path = getNginxConfPath();
        File dir = new File(path);
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The suffix test is case-sensitive, so "site.CONF" is neither pushed nor deleted.
                return name.endsWith(".conf");
            }
        });
    }

    private boolean executeRequest(HttpRequestBase httpRequest) {
        HttpResponse httpResponse = null;
        boolean isExecuted = false;
        try {
            httpResponse = httpClient.execute(httpRequest);
            // Only status 200 counts as success; other statuses and I/O failures return false.
            isExecuted = HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode();
        } catch (ClientProtocolException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        } finally {
            // Runs in every case; a null response is passed when execute threw before returning.
            HttpClientUtils.closeQuietly(httpResponse);
        }
        return isExecuted;
    }

    private void createContainer(KeepAlivedInfo keepAlivedInfo) {
        this.keepAlivedContainer.create(keepAlivedInfo);
    }
}
