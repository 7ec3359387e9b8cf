/*
 * Message keys for REST-layer errors about Docker node reachability and port extension values,
 * resolved for English or Chinese.
 */
package com.torrerio.imanager.impl.resource;

import ch.qos.cal10n.BaseName;
import ch.qos.cal10n.Locale;
import ch.qos.cal10n.LocaleData;

@BaseName("com.torrerio.imanager.impl.RestResourceResource")
@LocaleData(
    value = { @Locale(value = "en_US"), @Locale(value = "zh_CN"), })
public enum RestResourcei18nResource {
    DOCKER_IP_UNREACHABLE, // Docker节点IP不可达
    PORT_CONFLICT, // 该端口扩展值已经存在
    PORT_CANNOT_ELASTIC; // 该端口扩展值不允许扩展

}
