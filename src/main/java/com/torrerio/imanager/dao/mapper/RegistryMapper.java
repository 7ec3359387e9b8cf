/*
 * Reads, inserts and updates a RegistryInfo record; the getter takes no key, so it expects at most
 * one row.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.RegistryInfo;

public interface RegistryMapper {
    RegistryInfo getRegistryInfo();

    void insertRegistryInfo(RegistryInfo registryInfo);

    void updateRegistryInfo(RegistryInfo registryInfo);
}
