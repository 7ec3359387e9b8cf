/*
 * Declares a listing of basic app set information that may fail with IOException.
 */
package com.torrerio.imanager.components;

import com.torrerio.imanager.commontypes.AppSetBasicInfo;

import java.io.IOException;
import java.util.List;

public interface AppSetListFileComponent {
    List<AppSetBasicInfo> getAppsets() throws IOException;
}
