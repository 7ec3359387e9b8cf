/*
 * Declares lifecycle control of an application set built from docker-compose text, plus queries
 * for its applications, containers, logs and YAML, all keyed by appSetId. Lifecycle and scaling
 * calls report success as a boolean, while queries return detail objects, a JSON log object or a
 * string.
 */
package com.torrerio.imanager.compose.ui;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.commontypes.ComposeUIAppSetDetail;
import com.torrerio.imanager.commontypes.ComposeUIContainerDetail;

import java.util.List;

/**
 * setDockerSocker takes an address for the Docker socket and is not tied to any application set.
 */
public interface ComposeUI {
	
	// 应用组创建
	public boolean create(String appSetId,String name,String dockerCompose);
	
	// 应用组启动
	public boolean up(String appSetId);
	
	// 设置docker的socket连接
	public boolean setDockerSocker(String address);
	
	// 启动-start
	public boolean start(String appSetId);
	
	// 停止-stop
	public boolean stop(String appSetId);
		
	// 删除使用docker-compose创建的容器和镜像rm
	public boolean down(String appSetId);
	
	// 删除使用docker-compose创建的容器rm
	public boolean remove(String appSetId);
	
	// 应用组下应用详情
	public List<ComposeUIAppSetDetail> getAppSetDetails(String appSetId);
	
	// 重启-restart
	public boolean restart(String appSetId);
		
	// 更新 docker-compose up -d  此时无须删除
	public boolean update(String appSetId);
	
	// 获取容器详情
	public ComposeUIContainerDetail getContainerDetail(String appSetId,String containerId);
	
	// 容器扩容
	public boolean scaleContainer(String appSetId,String appName,int count);
	
	// 容器日志
	public JSONObject logOfContainer(String appSetId,String containerId,int tails);
	
	// 获取应用组下的容器的yml文件信息
	public String getYml(String appSetId);
	
}
