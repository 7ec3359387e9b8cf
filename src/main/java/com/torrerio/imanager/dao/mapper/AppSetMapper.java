package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.AppSetInfo;
import com.torrerio.imanager.commontypes.AppSetQueryRequest;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * User-to-app-set links live in a separate relation table. Removing app sets needs both
 * deleteAppSet and deleteUserAppSets for the same ids.
 */
public interface AppSetMapper {
    /**
     * 添加应用集
     * 
     * @param appSetInfo 应用集信息
     * @return int 更新条目
     */
    public int insertAppSet(AppSetInfo appSetInfo);

    /**
     * 在关系表中添加用户-应用集关联
     * 
     * @param userId 用户id
     * @param appsetId 应用集id
     */
    public void insertUserAppSet(@Param("userId") int userId,
            @Param("appsetId") long appsetId);

    /***
     * 获取用户的应用集列表
     * 
     * @param queryRequest
     * @return
     */
    public List<AppSetInfo> selectAppSetByUserId(AppSetQueryRequest queryRequest);

    /**
     * 获取所有应用集
     * 
     * @param queryRequest 查询对象
     * @return List<AppSetInfo>
     */
    public List<AppSetInfo> selectAppSet(AppSetQueryRequest queryRequest);

    /**
     * 通过应用集id删除某个应用集
     * 
     * @param appSetIds 应用集id集合
     * 
     */
    public void deleteAppSet(String[] appSetIds);

    /** 在关系表中删除应用集-用户数据 */
    public void deleteUserAppSets(String[] appSetIds);


    /**
     * Takes a String id, while insertUserAppSet takes the app set id as a long.
     */
    public AppSetInfo selectAppSetInfoById(String appsetId);

    /***
     * 获取用户的应用集个数
     * 
     * @param queryRequest
     * @return
     */
    public int selectAppSetCountByUserId(AppSetQueryRequest queryRequest);

    /**
     * 获取应用集总个数
     * 
     * @param request
     * @return
     */
    public int selectAppSetCount(AppSetQueryRequest request);

    /**
     * 通过名字检查该应用集是否存在
     * 
     * @param appSetName
     * @return
     */
    public AppSetInfo checkAppSetName(String appSetName);

    /**
     * 获取所有应用集列表
     * 
     * @param queryRequest
     * @return
     */
    public List<AppSetInfo> selectAllAppSet(AppSetQueryRequest queryRequest);

    /**
     * 更新应用集名字
     * 
     * @param appSetInfo
     */
    public void updateAppSetNameById(AppSetInfo appSetInfo);

    /**
     * Batch form of selectAppSetInfoById.
     */
    public List<AppSetInfo> selectAppSetByIds(String[] ids);

}
