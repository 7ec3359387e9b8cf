/*
 * Declares looking up a port string by node id and storing a SwarmModeNodePortEntity, with
 * separate insert and update calls.
 */
package com.torrerio.imanager.dao;

import com.torrerio.imanager.commontypes.SwarmModeNodePortEntity;

public interface SwarmModeNodeDao {

    public String getPort(String nodeId);

    public void insertSwarmModeNodePortEntity(SwarmModeNodePortEntity entity);

    public void updateSwarmModeNodePortEntity(SwarmModeNodePortEntity entity);
}
