/*
 * MyBatis mapper for the app-to-host relation: it inserts a pair, deletes by app ids, reads the
 * host id for an app, and counts host ids to test whether one exists.
 */
package com.torrerio.imanager.dao.mapper;

import org.apache.ibatis.annotations.Param;

public interface AppHostMapper {
    /** 增加应用所在的宿主机信息. */
    public int insertAppHost(@Param("appid") String appId, @Param("host") String hostId);

    /** 删除应用所在的宿主机信息. */
    public void deleteAppHost(String[] appIds);

    /**
     * 获取应用对应的宿主机id
     * 
     * @param appId
     **/
    public String selectHostByAppId(String appId);

    /**
     * 判断应用对应的宿主机id是否存在
     * 
     * @param appId
     **/
    public int selectHostIdCount(String appId);
}
