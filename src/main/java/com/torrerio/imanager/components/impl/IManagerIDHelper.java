/*
 * Provides a stable instance id kept in iManagerID.txt under a configured directory. The first
 * call reads the file, creating it if absent. When the file's content is blank it writes a fresh
 * random UUID, and the value is then cached in the instance.
 */
package com.torrerio.imanager.components.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class IManagerIDHelper {
    private final static String idFileName = "iManagerID.txt";
    private String directoryPath;
    private String imanagerID;

    public void setiManagerIDFilePath(String iManagerIDFilePath) {
        this.directoryPath = iManagerIDFilePath;
    }

    public String getImanagerID() {
        // The cached value is blank only when the file could not be read or created, in which case
        // the next call tries again.
        if (StringUtils.isBlank(imanagerID)) {
            imanagerID = readOrCreateID();
        }

        return imanagerID;
    }

    private String readOrCreateID() {
        String id = "";

        try {
            Charset encoding = Charset.forName("UTF-8");
            File file = new File(directoryPath, idFileName);
            if (file.exists()) {
                // The content is used exactly as read, including any trailing newline in the file.
                id = FileUtils.readFileToString(file, encoding);
            } else {
                file.createNewFile();
            }

            if (StringUtils.isBlank(id)) {
                id=generateUUID();
                FileUtils.writeStringToFile(file, id, encoding);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return id;
    }

    private String generateUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }
}
