/*
 * Reads, inserts and deletes the SwarmModeSetting record; the select takes no key, so it expects
 * at most one row.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.SwarmModeSetting;

public interface SwarmModeMapper {

    SwarmModeSetting selectSwarmModeSetting();

    void insertSwarmModeSetting(SwarmModeSetting swarmModeSetting);

    void deleteSwarmModeInfo(SwarmModeSetting swarmModeSetting);
}
