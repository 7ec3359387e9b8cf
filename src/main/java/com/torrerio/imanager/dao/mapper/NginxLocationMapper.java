/*
 * MyBatis mapper for nginx location rows and the threshold id each location points to. It covers
 * inserts, updates and deletes, and lookups by url id, owner and id.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.imanager.commontypes.NginxLocationInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface NginxLocationMapper {

    int insertNginxLocation(NginxLocationInfo nginxLocationInfo);

    ThresholdEntity getOldThresholdEntity(String id);

    /**
     * The Java argument appId is bound under the name id, so the statement has to refer to id.
     */
    void updateThresholdId(@Param("id") int appId, @Param("thresholdId") int thresholdId);

    List<String> selectThresholdIds(String[] idArray);

    String selectThresholdId(String appId);

    List<NginxLocationInfo> selectNginxLocation(@Param("nginxurlid") String nginxurlid, @Param("owner") String owner);

    int deleteNginxLocationById(String[] ids);

    List<String> selectIdsByOwner(String[] owners);

    List<String> getAllIdsByNginxUrlId(String id);

    String getUrlIdById(String id);

    int updateLocationInfo(NginxLocationInfo nginxLocationInfo);

    List<NginxLocationInfo> getLocationInfo(@Param("id") String id, @Param("owner") String owner);

    String getFullUrlId(@Param("urlId") String urlId, @Param("contextPath") String contextPath);
}
