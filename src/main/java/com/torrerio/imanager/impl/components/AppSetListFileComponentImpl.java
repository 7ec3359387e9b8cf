/*
 * Builds the list of app set types found on disk. Each subdirectory of appSetPath becomes one
 * entry, and its display name is taken from a list.json mapping in that same folder. An entry is
 * flagged hasMulti when its subdirectory holds an entry named multiNodeFileName, and isBigdata
 * when its type appears in bigdataTypes. appSetPath, multiNodeFileName and bigdataTypes must all
 * be set before getAppsets is called.
 */
package com.torrerio.imanager.impl.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.torrerio.imanager.commontypes.AppSetBasicInfo;
import com.torrerio.imanager.components.AppSetListFileComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.io.IOUtils;

public class AppSetListFileComponentImpl implements AppSetListFileComponent {
    private String appSetPath;
    private String multiNodeFileName;
    private Map<String, String> appSetNames;
    private String[] bigdataTypes;

    public void setAppSetPath(String appSetPath) {
        this.appSetPath = appSetPath;
    }

    public void setMultiNodeFileName(String multiNodeFileName) {
        this.multiNodeFileName = multiNodeFileName;
    }

    public void setIsBigdata(String[] bigdataTypes) {
        this.bigdataTypes = bigdataTypes;
    }

    @Override
    public List<AppSetBasicInfo> getAppsets() throws IOException {
        // The name map is re-read on every call and overwrites the shared field, so edits to
        // list.json show up on the next call. A missing list.json throws FileNotFoundException
        // here, before the directory check runs.
        appSetNames = loadAppSetNames();
        File file = new File(appSetPath);
        if (file.exists()) {
            List<AppSetBasicInfo> appSetBasicInfos = Lists.newArrayList();
            File[] appsets = file.listFiles();
            for (int i = 0; i < appsets.length; i++) {
                if (appsets[i].isDirectory()) {
                    AppSetBasicInfo appSetBasicInfo = new AppSetBasicInfo();
                    appSetBasicInfo.type = appsets[i].getName();
                    // The directory name is the type key; a type with no key in list.json gets a
                    // null name.
                    appSetBasicInfo.name = appSetNames.get(appSetBasicInfo.type);
                    FilenameFilter fileNameFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            // Exact, case-sensitive match on the entry name; the entry may be a
                            // file or a folder.
                            return name.equals(multiNodeFileName);
                        }
                    };
                    File[] diFiles = appsets[i].listFiles(fileNameFilter);
                    if (diFiles.length != 0) {
                        appSetBasicInfo.hasMulti = true;
                    }
                    // Linear, case-sensitive scan that stops at the first matching type.
                    for (int j = 0; j < bigdataTypes.length; j++) {
                        if (bigdataTypes[j].equals(appSetBasicInfo.type)) {
                            appSetBasicInfo.isBigdata = true;
                            break;
                        }
                    }
                    appSetBasicInfos.add(appSetBasicInfo);
                }
            }
            return appSetBasicInfos;
        } else {
            // Callers get null, not an empty list, when appSetPath does not exist.
            return null;
        }
    }

    private Map<String, String> loadAppSetNames() throws IOException {
        Map<String, String> appSetNames = Maps.newHashMap();
        // Plain concatenation, so appSetPath needs a trailing separator: "/data/appsets/" gives
        // "/data/appsets/list.json".
        FileInputStream inputStream = new FileInputStream(appSetPath + "list.json");
        String str;
        try {
            str = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        // The file must hold one JSON object. getString turns each value into text, so
        // {"redis":"Redis"} maps type redis to the name Redis.
        JSONObject path = JSON.parseObject(str);
        Set<String> keys = path.keySet();
        for (String key : keys) {
            appSetNames.put(key, path.getString(key));
        }
        return appSetNames;
    }
}
