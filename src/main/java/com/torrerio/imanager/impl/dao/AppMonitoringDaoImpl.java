/*
 * Thin data access over the app monitoring mapper that stores, updates, removes and looks up
 * monitoring records and the host ids tied to apps.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.AppIdHostIdEntry;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;
import com.torrerio.imanager.dao.AppMonitoringDao;
import com.torrerio.imanager.dao.mapper.AppMonitoringMapper;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class AppMonitoringDaoImpl implements AppMonitoringDao {
	
	private AppMonitoringMapper appMonitoringMapper;

	/**
	 * Replaces the mapper given to the constructor, so either path can supply it.
	 */
	public void setAppMonitoringMapper(AppMonitoringMapper appMonitoringMapper) {
		this.appMonitoringMapper = appMonitoringMapper;
	}

	public AppMonitoringDaoImpl(AppMonitoringMapper appMonitoringMapper) {
		this.appMonitoringMapper = appMonitoringMapper;
	}

	@Override
	public void insertAppMonitor(AppMonitoringInfo appMonitor) {
		appMonitoringMapper.insertAppMonitoring(appMonitor);
	}
	
	/**
	 * Builds a record holding only the app id and the host id, so the mapper receives no other
	 * fields.
	 */
	@Override
	public void updateAppHostid(long appid,String hostid) {
		AppMonitoringInfo appMonitoringInfo=new AppMonitoringInfo();
		appMonitoringInfo.id=appid;
		appMonitoringInfo.hostid=hostid;
		appMonitoringMapper.updateAppHostid(appMonitoringInfo);
	}

	/**
	 * Skips the mapper call entirely for null or empty ids.
	 */
	@Override
	public void deleteAppMonitor(String[] ids) {
		if(ArrayUtils.isNotEmpty(ids)) {
			appMonitoringMapper.deleteAppMonitoring(ids);
		}
	}

	@Override
	public AppMonitoringInfo selectAppMonitor(String itemid) {
		return appMonitoringMapper.selectAppMonitoringbyAppid(itemid);
	}

	/**
	 * Returns an empty list for null or empty appids instead of querying the mapper.
	 */
	@Override
	public List<AppIdHostIdEntry> queryHostIds(String[] appids) {
		if(ArrayUtils.isEmpty(appids))
			return Lists.newArrayList();
		return appMonitoringMapper.queryHostIds(appids);
	}
}
