/*
 * Message keys for Docker-related texts, resolved by cal10n from the named bundle in en_US and
 * zh_CN.
 */
package com.torrerio.icloud.impl.resource;

import ch.qos.cal10n.BaseName;
import ch.qos.cal10n.Locale;
import ch.qos.cal10n.LocaleData;

@BaseName("com.torrerio.icloud.impl.DockerResource")
@LocaleData(
    value = { @Locale(value = "en_US"), @Locale(value = "zh_CN"), })
public enum DockerResource {
    ABOUT_INFO, // 虚拟化平台：0，操作系统：1
    LOGIN_FAILED_TIP // 连接Docker服务失败
}
