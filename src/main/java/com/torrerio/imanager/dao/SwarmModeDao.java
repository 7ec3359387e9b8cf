/*
 * Declares selecting, inserting and deleting a SwarmModeSetting; the select takes no arguments and
 * returns one object.
 */
package com.torrerio.imanager.dao;

import com.torrerio.imanager.commontypes.SwarmModeSetting;

public interface SwarmModeDao {
    public SwarmModeSetting selectSwarmModeInfo();

    public void insertSwarmModeInfo(SwarmModeSetting swarmModeInfo);

    public void deleteSwarmModeInfo(SwarmModeSetting info);
}
