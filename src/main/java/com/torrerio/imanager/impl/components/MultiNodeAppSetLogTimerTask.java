/*
 * Periodically scans multi-node app sets of type hadoop and asks the DockerComponent to fetch logs
 * for their containers, skipping any container that already has an entry in LogCallbackManager.
 * The DAO and DockerComponent come in through setters and must be set before the Timer first calls
 * run. run wraps collectContainerLogs so that no exception escapes to the Timer thread. A failure
 * on one container is logged without stopping the rest.
 */
package com.torrerio.imanager.impl.components;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppSetInfo;
import com.torrerio.imanager.commontypes.AppSetQueryRequest;
import com.torrerio.imanager.commontypes.ContainerEntity;
import com.torrerio.imanager.components.DockerComponent;
import com.torrerio.imanager.dao.AppSetDao;
import com.torrerio.imanager.impl.docker.LogCallbackManager;

import java.io.IOException;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 部署在多节点上的应用集合日志采集定时任务对象
 *
 */
public class MultiNodeAppSetLogTimerTask extends TimerTask {

    private static Logger logger = Logger.getLogger(MultiNodeAppSetLogTimerTask.class);
    private AppSetDao appSetDao;
    private DockerComponent dockerComponent;

    public void setAppSetDao(AppSetDao appSetDao) {
        this.appSetDao = appSetDao;
    }

    public void setDockerComponent(DockerComponent dockerComponent) {
        this.dockerComponent = dockerComponent;
    }

    /**
     * 定时采集多节点部署的应用集合内部容器日志
     *
     * @throws IOException
     */
    private void collectContainerLogs() throws IOException {
        //查询多节点hadoop类型的应用集合数据
        AppSetQueryRequest query = new AppSetQueryRequest();
        query.pageSize = -1;
        query.appSetType = "hadoop";
        query.isMultiNode = true;
        Page<AppSetInfo> page = this.appSetDao.selectAppSet(query);
        // A null page or an empty list ends this run with nothing collected.
        if (page == null || CollectionUtils.isEmpty(page.getList())) {
            return;
        }
        //进入到容器内部采集日志内容
        List<AppSetInfo> appSets = page.getList();
        appSets.stream().forEach((appSet) -> {
            String id = appSet.getId();
            List<ContainerEntity> containers = this.dockerComponent.getContainerEntityList(id);
            containers.stream().forEach((container) -> {
                if (container == null || StringUtils.isBlank(container.getId())) {
                    return;
                }
                // Containers whose id is already a key in LogCallbackManager are skipped, so
                // getContainerLog is only called for containers that have no entry yet.
                if (LogCallbackManager.containsKey(container.getId())) {
                    return;
                }
                try {
                    // The app set id and the container name are passed, not the container id,
                    // which is used only for the checks above.
                    this.dockerComponent.getContainerLog(id, container.getName(), 1);
                } catch (Exception ex) {
                    logger.warn(ex.getMessage(), ex);
                }
            });
        });
    }

    @Override
    public void run() {
        // An exception leaving a TimerTask ends the Timer thread and all later runs, so everything
        // is caught and logged here.
        try {
            this.collectContainerLogs();
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
        }
    }

}
