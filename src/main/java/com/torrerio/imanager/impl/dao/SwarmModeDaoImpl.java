/*
 * Stores and removes the swarm mode setting by handing each call straight to the injected mapper,
 * with no checks, conversion or extra state. Null handling, row counts and the result of a read
 * with nothing stored are all left to the mapper.
 */
package com.torrerio.imanager.impl.dao;

import com.torrerio.imanager.commontypes.SwarmModeSetting;
import com.torrerio.imanager.dao.SwarmModeDao;
import com.torrerio.imanager.dao.mapper.SwarmModeMapper;

public class SwarmModeDaoImpl implements SwarmModeDao {
    private SwarmModeMapper swarmModeMapper;

    public SwarmModeDaoImpl(SwarmModeMapper swarmModeMapper) {
        this.swarmModeMapper = swarmModeMapper;
    }

    @Override
    public SwarmModeSetting selectSwarmModeInfo() {
        return swarmModeMapper.selectSwarmModeSetting();
    }

    @Override
    public void insertSwarmModeInfo(SwarmModeSetting setting) {
        swarmModeMapper.insertSwarmModeSetting(setting);
    }

    @Override
    public void deleteSwarmModeInfo(SwarmModeSetting setting) {
        swarmModeMapper.deleteSwarmModeInfo(setting);
    }

}
