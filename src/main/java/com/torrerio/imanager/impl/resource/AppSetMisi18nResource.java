/*
 * Message keys for Docker Swarm application-set errors. Each constant names an entry that is
 * looked up in the English or Chinese bundle.
 */
package com.torrerio.imanager.impl.resource;

import ch.qos.cal10n.BaseName;
import ch.qos.cal10n.Locale;
import ch.qos.cal10n.LocaleData;

/**
 * The bundle is located by this base name, not by the enum's own name.
 */
@BaseName("com.torrerio.imanager.impl.AppSetMisResource")
@LocaleData(
    value = { @Locale(value = "en_US"), @Locale(value = "zh_CN"), })
public enum AppSetMisi18nResource {
    REGISTRY_ERROR, PULL_IMAGE_ERROR_MSG, PULL_IMAGE_ERROR_NETWORK_DELAY,
    DOCKER_PORT_ERROR, // Docker Swarm集群端口状态异常
    PORT_CONFLICT, // Docker Swarm集群端口冲突
    NAME_ALREADY_EXIST, // Docker Swarm 服务名已存在
    MAXIMUM_REPLICATE, // 输入的参数值大于最大的副本数
    NO_PLACEMENT // 没有满足条件的集群环境
}
