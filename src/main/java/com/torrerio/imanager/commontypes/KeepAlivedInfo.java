package com.torrerio.imanager.commontypes;

/**
 * 存放从配置文件中读出的keepalived配置信息
 * 
 */
public class KeepAlivedInfo {
	/**
	 * IManager的虚拟IP地址
	 */
	public String virtualIP;
	/**
	 * IManager的ID
	 */
	public String iManagerID;
	/**
	 * IManager的网卡名
	 */
	public String interfaceName;
	/**
	 * 是否为主节点
	 */
	public boolean isMaster;
	/**
	 * 是否启用keepalived服务
	 */
	public boolean enable;

}
