/*
 * Reads and writes per-node port records by passing each call to the injected mapper. A port is
 * looked up by node id, and whole entities are inserted or updated as given, with no validation or
 * defaults applied here.
 */
package com.torrerio.imanager.impl.dao;

import com.torrerio.imanager.commontypes.SwarmModeNodePortEntity;
import com.torrerio.imanager.dao.SwarmModeNodeDao;
import com.torrerio.imanager.dao.mapper.SwarmModeNodeMapper;

public class SwarmModeNodeDaoImpl implements SwarmModeNodeDao {
    private SwarmModeNodeMapper swarmModeNodeMapper;

    public SwarmModeNodeDaoImpl(SwarmModeNodeMapper swarmModeNodeMapper) {
        this.swarmModeNodeMapper = swarmModeNodeMapper;
    }

    @Override
    public String getPort(String nodeId) {
        // The mapper's result is returned unchanged, so an unknown node id yields whatever the
        // mapper gives for no match.
        return swarmModeNodeMapper.selectPort(nodeId);
    }

    @Override
    public void insertSwarmModeNodePortEntity(SwarmModeNodePortEntity nodePortEntity) {
        swarmModeNodeMapper.insertSwarmModeNodePortEntity(nodePortEntity);
    }

    @Override
    public void updateSwarmModeNodePortEntity(SwarmModeNodePortEntity nodePortEntity) {
        swarmModeNodeMapper.updateSwarmModeNodePortEntity(nodePortEntity);
    }
}
