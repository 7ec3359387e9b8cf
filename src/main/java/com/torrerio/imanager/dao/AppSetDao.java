package com.torrerio.imanager.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppSetInfo;
import com.torrerio.imanager.commontypes.AppSetQueryRequest;

import java.util.List;

/*
 * 应用组数据持久层服务
 */
public interface AppSetDao {

	/**
	 * 通过用户id分页查询应用组
	 *
	 * @param query
	 *            AppSetQueryRequest
	 * @return Page<AppSetInfo>
	 */
	public Page<AppSetInfo> selectAppSetByUserId(AppSetQueryRequest query);

	/**
	 * 分页查询应用组
	 * 
	 * @param query
	 * @return
	 */
	public Page<AppSetInfo> selectAppSet(AppSetQueryRequest query);

	/**
	 * 根据Id查询应用组
	 * 
	 * @param id
	 * @return
	 */
	public AppSetInfo selectAppSetById(String id);

	/**
	 * 根据Id批量删除应用组
	 * 
	 * @param id
	 */
	public void delete(String[] id);

	/**
	 * 插入一条应用组信息
	 * 
	 * @param appSetInfo
	 * @return
	 */
	public long insertAppSet(AppSetInfo appSetInfo);

	/**
	 * Takes appSetId as a long, the type insertAppSet returns, while lookups use string ids.
	 */
	void insertUserAppSet(int userId, long appSetId);

	public boolean checkAppSetName(String name);

	/**
	 * Same request type as selectAppSetByUserId and selectAppSet.
	 */
	public Page<AppSetInfo> selectAllAppSet(AppSetQueryRequest query);

	public void updateAppSetNameById(AppSetInfo appSetInfoUI);
	
	/**
	 * Batch lookup by string ids as a plain list, not a page.
	 */
	public List<AppSetInfo> selectAppSetByIds(String[] appSetIds);
}
