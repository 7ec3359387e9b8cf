/*
 * Message key for user texts, resolved by cal10n from the named bundle in en_US and zh_CN.
 */
package com.torrerio.icloud.impl.resource;

import ch.qos.cal10n.BaseName;
import ch.qos.cal10n.Locale;
import ch.qos.cal10n.LocaleData;

@BaseName("com.torrerio.icloud.impl.UserMisi18nResource")
@LocaleData(
    value = { @Locale(value = "en_US"), @Locale(value = "zh_CN"), })
public enum UserMisi18nResource {
    USER_EXIST // 用户0已存在
}
