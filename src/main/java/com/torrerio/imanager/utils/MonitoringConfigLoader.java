/*
 * Loads the monitoring database list by unmarshalling the XML file at the given path into
 * MonitoringDatabases through JAXBUtil, letting JAXB errors reach the caller.
 */
package com.torrerio.imanager.utils;

import com.torrerio.imanager.commontypes.MonitoringDatabases;

import java.io.File;

import javax.xml.bind.JAXBException;

public class MonitoringConfigLoader {
    public static MonitoringDatabases loadDatabases(String filePath) throws JAXBException {
        File file = new File(filePath);
        return JAXBUtil.XML2JavaBean(file, MonitoringDatabases.class);
    }
}
