/*
 * MyBatis mapper for nginx server rows tied to a location id, with lookups of servers and product
 * ids across several locations.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.NginxServerInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface NginxServerMapper {

    int insertNginxServer(NginxServerInfo nginxServerInfo);
    List<NginxServerInfo> selectNginxServer(String locationId);
    int deleteNginxServer(String[] ids);
    List<String> getAllIdsByLocationId(String locationId);
    List<NginxServerInfo> getNginxServerById(String id);
    int updateServerInfo(NginxServerInfo nginxServerInfo);
    List<NginxServerInfo> getNginxServersByProductIds(List<String> productIds);
    List<String> getProductIds (@Param("locationIds") String[] locationIds);
}
