/*
 * Reads, inserts and updates the registry record through an injected RegistryMapper. The read
 * takes no key, so it returns whatever single record the mapper selects, and each write passes the
 * caller's object through as given.
 */
package com.torrerio.imanager.impl.dao;

import com.torrerio.imanager.commontypes.RegistryInfo;
import com.torrerio.imanager.dao.RegistryDao;
import com.torrerio.imanager.dao.mapper.RegistryMapper;

public class RegistryDaoImpl implements RegistryDao{
    private RegistryMapper registryMapper;

    public RegistryDaoImpl( RegistryMapper registryMapper ){
        this.registryMapper = registryMapper;
    }

    @Override
    public RegistryInfo getRegistryInfo(){
        return registryMapper.getRegistryInfo();
    }

    @Override
    public void insertRegistryInfo(RegistryInfo registryInfo){
        registryMapper.insertRegistryInfo( registryInfo );
    }

    @Override
    public void updateRegistryInfo(RegistryInfo registryInfo){
        registryMapper.updateRegistryInfo( registryInfo );
    }
}
