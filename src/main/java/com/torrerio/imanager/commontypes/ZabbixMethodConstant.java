/*
 * Collects the API method names as string constants, each written in the form object.action, such
 * as host.get or trigger.delete. They are grouped by the object they act on: host groups, hosts,
 * templates, items, history, users, triggers, user macros, configuration, web scenarios and
 * proxies. Hosts and triggers have create, update, delete and get names; the other groups have a
 * subset of these or, as for user and configuration, a single action.
 */
package com.torrerio.imanager.commontypes;

/**
 * Zabbix method 常量
 * 
 *
 */
public class ZabbixMethodConstant {
	/** 创建一个新的主机组 */
	public static final String HostGroupCreate = "hostgroup.create";
	/** 检图/查找，查询主机组 */
	public static final String HostGroupGet = "hostgroup.get";
	/** 创建一个新的主机 */
	public static final String HostCreate = "host.create";
	public static final String HostUpdate = "host.update";
	public static final String HostDelete = "host.delete";
	public static final String HostGet = "host.get";
	public static final String TemplateGet = "template.get";

	/** 创建一个新Item */
	public static final String ItemCreate = "item.create";
	/** 查询Item */
	public static final String ItemGet = "item.get";

	/** 查询历史记录 */
	public static final String HistoryGet = "history.get";

	/** 登录 */
	public static final String UserLogin = "user.login";

	/** 创建一个新触发器 */
	public static final String TriggerCreate = "trigger.create";
	public static final String TriggerUpdate = "trigger.update";
	/** 删除触发器 */
	public static final String TriggerDelete = "trigger.delete";
	/** 查询触发器 */
	public static final String TriggerGet = "trigger.get";

	/** 创建宏 */
	public static final String UserMacroCreate = "usermacro.create";

	public static final String ConfigurationImport = "configuration.import";

	/** 创建web场景 */
	public static final String HttpTestCreate = "httptest.create";
	public static final String HttpTestGet = "httptest.get";
	/**
	 * 查看代理服务器
	 */
	public static final String ProxyGet = "proxy.get";
	/**
	 * Proxies have only a get and a create name here.
	 */
	public static final String ProxyCreate = "proxy.create";
}
