/*
 * Declares listing all application types and fetching one by its id.
 */
package com.torrerio.imanager.components;

import com.torrerio.imanager.commontypes.AppTypeInfo;

import java.util.List;

public interface AppTypeComponent {
    List<AppTypeInfo> getAllAppTypes();
    AppTypeInfo getAppType(String typeId);
}
