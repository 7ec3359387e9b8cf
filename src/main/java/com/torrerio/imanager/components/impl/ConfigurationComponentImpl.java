/*
 * Reads a properties file and splits it into named configuration sections. setPropertiesPath must
 * be called first, and getSystemConfiguration loads the file again on every call. For each section
 * it looks up a flag property listing that section's keys, then copies those keys' values into an
 * ordered map. The file's parent directory is reported as the config path.
 */
package com.torrerio.imanager.components.impl;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.torrerio.imanager.commontypes.SystemConfigureInfo;
import com.torrerio.imanager.components.ConfigurationComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationComponentImpl implements ConfigurationComponent {

    private String propertiesPath;

    public void setPropertiesPath(String propertiesPath) {
        this.propertiesPath = propertiesPath;
    }

    @Override
    public SystemConfigureInfo getSystemConfiguration() {
        SystemConfigureInfo systemConfigureInfo = new SystemConfigureInfo();

        Properties properties = loadProperties();
        systemConfigureInfo.configPath = new File(propertiesPath).getParent();
        systemConfigureInfo.emailConfig = readConfigEntries(properties, "emailConfigKeys");
        systemConfigureInfo.dbConfig = readConfigEntries(properties, "dbConfigKeys");
        systemConfigureInfo.zabbixConfig = readConfigEntries(properties, "zabbixConfigKeys");
        systemConfigureInfo.elasticSearchConfig = readConfigEntries(properties, "elasticSearchConfigKeys");
        systemConfigureInfo.dockerConfig = readConfigEntries(properties, "dockerConfigKeys");
        systemConfigureInfo.kibanaConfig = readConfigEntries(properties, "kibanaConfigKeys");

        return systemConfigureInfo;
    }

    /**
     * For example, dbConfigKeys=db.url,db.user yields a map holding db.url then db.user with their
     * values; a blank or absent flag yields an empty map, and a listed key missing from the file
     * maps to null.
     */
    private Map<String, String> readConfigEntries(Properties properties, String configKeyFlag) {
        Map<String, String> config = Maps.newLinkedHashMap();

        String conigKeys = properties.getProperty(configKeyFlag);
        if (StringUtils.isBlank(conigKeys)) {
            return config;
        }
        // StringUtils.split drops empty tokens, so a,,b lists only a and b.
        String[] keys = StringUtils.split(conigKeys, ",");
        for (int index = 0; index < keys.length; index++) {
            config.put(keys[index], properties.getProperty(keys[index]));
        }
        return config;
    }

    private Properties loadProperties() {
        // Decoding through a UTF-8 reader lets values hold non-Latin text; a missing or unreadable
        // file yields empty properties, so every section comes back empty while configPath is
        // still filled.
        try (Reader inputStreamReader = new InputStreamReader(new FileInputStream(propertiesPath), Charsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(inputStreamReader);
            return properties;
        } catch (IOException e) {
            return new Properties();
        }
    }
}
