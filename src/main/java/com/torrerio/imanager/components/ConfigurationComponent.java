/*
 * Declares a single read of the system configuration information.
 */
package com.torrerio.imanager.components;

import com.torrerio.imanager.commontypes.SystemConfigureInfo;

public interface ConfigurationComponent {
    /**
     * 获取系统配置信息
     *
     * @return
     */
    SystemConfigureInfo getSystemConfiguration();
}
