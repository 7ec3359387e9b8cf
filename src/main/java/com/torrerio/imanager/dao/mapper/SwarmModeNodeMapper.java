/*
 * Reads, inserts and updates a port entity for each swarm node id.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.SwarmModeNodePortEntity;

public interface SwarmModeNodeMapper {
    /**
     * Returns the port as a String, or null when the node has no row.
     */
    String selectPort(String nodeId);

    void insertSwarmModeNodePortEntity(SwarmModeNodePortEntity swarmModeNodePortEntity);

    void updateSwarmModeNodePortEntity(SwarmModeNodePortEntity swarmModeNodePortEntity);
}
