/*
 * Keeps keepalived settings per location id and the addresses of backup nodes, passing each call
 * to an injected KeepAlivedMapper. Disabling is a flag update, not a full record update. The two
 * methods that take id arrays check for a null or empty array before reaching the mapper.
 */
package com.torrerio.imanager.impl.dao;

import com.torrerio.imanager.commontypes.BackUpNodeInfo;
import com.torrerio.imanager.commontypes.KeepAlivedInfo;
import com.torrerio.imanager.dao.KeepAlivedDao;
import com.torrerio.imanager.dao.mapper.KeepAlivedMapper;

import java.util.List;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.ArrayUtils;

public class KeepAlivedDaoImpl implements KeepAlivedDao {
    private KeepAlivedMapper keepAlivedMapper;

    public KeepAlivedDaoImpl(KeepAlivedMapper keepAlivedMapper) {
        this.keepAlivedMapper = keepAlivedMapper;
    }

    @Override
    public KeepAlivedInfo getKeepAlivedInfo(String locationId) {
        return keepAlivedMapper.selectKeepAlivedInfo(locationId);
    }

    @Override
    public void insertKeepAlivedInfo(KeepAlivedInfo keepAlivedInfo) {
        keepAlivedMapper.insertKeepAlivedInfo(keepAlivedInfo);
    }

    @Override
    public void updateKeepAlivedInfo(KeepAlivedInfo keepAlivedInfo) {
        keepAlivedMapper.updateKeepAlivedInfo(keepAlivedInfo);
    }

    /**
     * Passes false as the enable value for this location instead of writing a whole
     * KeepAlivedInfo.
     */
    @Override
    public void disableKeepAlived(String locationId) {
        keepAlivedMapper.updateKeepAlivedEnable(locationId, false);
    }

    @Override
    public List<BackUpNodeInfo> getBackUpNodeInfo(String locationId){
        return keepAlivedMapper.getBackUpNodeInfo(locationId);
    }

    @Override
    public void insertBackUpAddress(String nodeId, String address) {
        keepAlivedMapper.insertBackUpNodeInfo(nodeId,address);
    }

    /**
     * A null or empty id array returns a new empty list without a query, so this path never
     * returns null to callers.
     */
    @Override
    public List<String> getBackUpAddress(int[] ids) {
        if (ArrayUtils.isNotEmpty(ids)){
            return keepAlivedMapper.selectBackUpAddress(ids);
        }
        return Lists.newArrayList();
    }

    /**
     * A null or empty array returns without issuing a delete.
     */
    @Override
    public void deleteBackUpAddress(int[] ids) {
        if (ArrayUtils.isNotEmpty(ids)){
            keepAlivedMapper.deleteBackUpAddress(ids);
        }
    }
}
