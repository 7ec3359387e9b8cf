/*
 * Stores nginx server entries per location through an injected NginxServerMapper. An insert
 * reports the id found on the passed object after the write. A delete reports success only when
 * every requested id was removed. The lookup by product ids skips the query when there are none.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.NginxServerInfo;
import com.torrerio.imanager.dao.NginxServerDao;
import com.torrerio.imanager.dao.mapper.NginxServerMapper;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class NginxServerDaoImpl implements NginxServerDao {

    private NginxServerMapper nginxServerMapper;

    public NginxServerDaoImpl(NginxServerMapper nginxServerMapper) {
        this.nginxServerMapper = nginxServerMapper;
    }

    /**
     * Reads the id from the passed info after the insert rather than generating one here. Returns
     * 0 when no row was written.
     */
    @Override
    public int insertNginxServer(NginxServerInfo nginxServerInfo) {
        int id = 0;
        int alterCount = nginxServerMapper.insertNginxServer(nginxServerInfo);
        id = alterCount > 0 ? nginxServerInfo.id : 0;
        return id;
    }

    @Override
    public List<NginxServerInfo> selectNginxServer(String locationid) {
        return nginxServerMapper.selectNginxServer(locationid);
    }

    /**
     * True only when the delete count equals the array length. For example, two ids with one match
     * gives false even though that row is gone. A null or empty array gives false with no query.
     */
    @Override
    public boolean deleteNginxServer(String[] ids) {
        if (ArrayUtils.isNotEmpty(ids) && nginxServerMapper.deleteNginxServer(ids) == ids.length) {
            return true;
        }
        return false;
    }

    @Override
    public List<String> getAllIdsByLocationId(String locationId) {
        return nginxServerMapper.getAllIdsByLocationId(locationId);
    }

    public List<NginxServerInfo> getNginxServerById(String id){
        return nginxServerMapper.getNginxServerById(id);
    }

    @Override
    public int updateServerInfo(NginxServerInfo serverInfo) {
        return nginxServerMapper.updateServerInfo(serverInfo);
    }

    /**
     * A null or empty list returns a new empty list without querying.
     */
    @Override
    public List<NginxServerInfo> getNginxServersByProductIds(List<String> productIds) {
        if (productIds == null || productIds.size() == 0) {
            return Lists.newArrayList();
        }
        List<NginxServerInfo> nginxServersByProductIds = nginxServerMapper.getNginxServersByProductIds(productIds);
        return nginxServersByProductIds;
    }

    @Override
    public List<String> getProductIds(String[] ids) {
        return nginxServerMapper.getProductIds(ids);
    }
}
