/*
 * Serves app type definitions read from JSON files under appTypePath and deserialized through the
 * injected AppTypeJsonSerializer. The first call to either getter scans the folder tree; later
 * calls reuse the cached list and the name map, so files added afterwards are not seen.
 */
package com.torrerio.imanager.impl.components;

import com.torrerio.imanager.commontypes.AppTypeInfo;
import com.torrerio.imanager.components.AppTypeComponent;
import com.torrerio.imanager.impl.util.AppTypeJsonSerializer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

public class AppTypeComponentImpl implements AppTypeComponent {

    private String appTypePath;
    private AppTypeJsonSerializer appTypeJsonSerializer;

    private static final String jsonExtension = "json";
    /**
     * Keyed by app type name; filled only by loadAppTypes.
     */
    private Map<String, AppTypeInfo> appTypesByName = new ConcurrentHashMap<>();
    private List<AppTypeInfo> cachedAppTypes = null;

    public void setAppTypePath(String appTypePath) {
        synchronized (this) {
            this.appTypePath = appTypePath;
        }
    }

    public void setAppTypeJsonSerializer(AppTypeJsonSerializer appTypeJsonSerializer) {
        this.appTypeJsonSerializer = appTypeJsonSerializer;
    }

    @Override
    public List<AppTypeInfo> getAllAppTypes() {
        // This check is not synchronized, so simultaneous first calls may each run a scan.
        // loadAppTypes is synchronized and skips names already present, so the map keeps one entry
        // per name.
        if (cachedAppTypes == null) {
            cachedAppTypes = loadAppTypes();
        }
        return cachedAppTypes;
    }

    @Override
    public AppTypeInfo getAppType(String name) {
        if (cachedAppTypes == null) {
            cachedAppTypes = loadAppTypes();
        }
        // Returns null for a name that no file defined.
        return appTypesByName.get(name);
    }

    private synchronized final List<AppTypeInfo> loadAppTypes() {
        // Recursive search for files ending in .json at any depth below appTypePath.
        Collection<File> jsonAppTypeFiles = FileUtils.listFiles(new File(appTypePath), new String[]{jsonExtension}, true);
        for (File f : jsonAppTypeFiles) {
            if (f.length() > 0) {
                AppTypeInfo appType = readAppType(f);
                // When two files share a name, whichever is listed first wins. Files that fail to
                // parse come back null and are skipped.
                if (null != appType && !appTypesByName.containsKey(appType.getName())) {
                    appTypesByName.put(appType.getName(), appType);
                }
            }
        }
        // A fresh list in the map's iteration order, not in file order.
        return new ArrayList<AppTypeInfo>(appTypesByName.values());
    }

    private AppTypeInfo readAppType(File appTypeFile) {
        if (!appTypeFile.canRead()) {
            return null;
        }
        if (!appTypeFile.exists()) {
            return null;
        }
        if (appTypeFile.length() == 0) {
            return null;
        }
        try {
            try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(appTypeFile))) {
                return appTypeJsonSerializer.fromJson(inputStream);
            }
        } catch (Exception ex) {
            // unreadable or malformed files are skipped
        }
        return null;
    }
}
