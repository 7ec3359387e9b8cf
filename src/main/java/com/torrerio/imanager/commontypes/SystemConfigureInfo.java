/*
 * Groups a config path with six string maps of settings as public fields. equals and hashCode
 * cover all seven fields and compare the maps by content.
 */
package com.torrerio.imanager.commontypes;

import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SystemConfigureInfo {
    public String configPath;
    public Map<String, String> emailConfig;
    public Map<String, String> dbConfig;
    public Map<String, String> zabbixConfig;
    public Map<String, String> elasticSearchConfig;
    public Map<String, String> dockerConfig;
    public Map<String, String> kibanaConfig;

    @Override
    public int hashCode() {
        // This uses the same seven fields in the same order as equals, so equal objects always
        // give equal hashes.
        return new HashCodeBuilder().append(configPath).append(emailConfig).append(dbConfig).append(zabbixConfig).append(elasticSearchConfig).append(dockerConfig).append(kibanaConfig).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, and unlike a getClass check it lets a subclass instance
        // compare equal to a plain one.
        if (obj instanceof SystemConfigureInfo) {
            SystemConfigureInfo info = (SystemConfigureInfo) obj;
            return new EqualsBuilder().append(configPath, info.configPath).append(emailConfig, info.emailConfig).append(dbConfig, info.dbConfig).append(zabbixConfig, info.zabbixConfig).append(elasticSearchConfig, info.elasticSearchConfig).append(dockerConfig, info.dockerConfig).append(kibanaConfig, info.kibanaConfig).isEquals();
        } else {
            return false;
        }
    }
}
