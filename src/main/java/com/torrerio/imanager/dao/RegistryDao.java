/*
 * Declares reading, inserting and updating a RegistryInfo record; the getter takes no key.
 */
package com.torrerio.imanager.dao;

import com.torrerio.imanager.commontypes.RegistryInfo;

public interface RegistryDao {


    public RegistryInfo getRegistryInfo();

    public void insertRegistryInfo(RegistryInfo info);

    public void updateRegistryInfo(RegistryInfo info);


}
