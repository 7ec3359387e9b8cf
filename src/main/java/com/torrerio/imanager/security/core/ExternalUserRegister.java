package com.torrerio.imanager.security.core;

import java.util.Set;

/**
 * 外部用户注册器。用于在映射外部用户为系统内部用户时，将该外部用户注册到系统中。
 */
public interface ExternalUserRegister {
	/**
	 * 创建新用户，将用户注册到系统并绑定指定角色
	 * 
	 * @param name 新用户的用户名
	 * @param roles 为新用户配置的角色
	 * @param permissions 为新用户配置的权限
	 * @return 新用户id
	 */
	long regist(String name, Set<String> roles, Set<String> permissions);
}
