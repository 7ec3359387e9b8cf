/*
 * Declares storage of nginx location records and their error-rate thresholds. Locations are
 * inserted with a numeric id, looked up by URL id and owner, mapped between URL ids and location
 * ids, and deleted by id or owner, while thresholds can be replaced, enabled, disabled or checked
 * for conflict per location info id.
 */
package com.torrerio.imanager.dao;

import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.imanager.commontypes.NginxLocationInfo;

import java.util.List;

/**
 * Deletions and threshold calls return booleans, while updateLocationInfo returns an int and
 * insertNginxLocation a long; checkUrl and conflictThreshold answer existence questions as
 * booleans.
 */
public interface NginxLocationDao {

    /*
     * 插入一条Nginx url信息
     */
    public long insertNginxLocation(final NginxLocationInfo locationInfo);

    /*
     * 根据URL的id与owner查询Location信息
     */
    public List<NginxLocationInfo> selectNginxLocation(final String nginxInfoId, final String owner);

    /*
     * 根据id删除location信息
     */
    public boolean deleteNginxLocationById(final String[] id);

    /*
     * 根据owner删除location信息
     */
    public boolean deleteNginxLocationByOwner(final String[] owner);

    /*
     * 根据nginx的url的id匹配Nginx location信息表的id
     */
    public List<String> getAllIdsByNginxUrlId(String nginxInfoId);

    /*
     * 根据nginx location的信息id获取url的id
     */
    public String getUrlIdById(String id);

    /*
     * 修改nginx location配置
     */
    public int updateLocationInfo(final NginxLocationInfo locationInfo);

    /*
     * 根据id，查询location信息
     */
    public List<NginxLocationInfo> getLocationInfo(final String urlId, final String locationInfoId);

    /*
     * 检查location信息的nginx url和location是否存在
     */
    public boolean checkUrl(final String url, final String owner);

    /*
     * 根据location id,更新该错误率阀值为新阀值
     */
    public boolean updateThreshold(final String id, final ThresholdEntity newThreshold);

    /*
     * 根据 locationInfoId，禁用百分比阀值
     */
    public boolean disableThreshold(final String locationInfoId);

    /*
     * 根据 locationInfoId，启用百分比阀值
     */
    public boolean enableThreshold(final String locationInfoId);

    /*
     * 检查Location信息的百分比阀值是否存在
     */
    public boolean conflictThreshold(final String locationInfoId);

}
