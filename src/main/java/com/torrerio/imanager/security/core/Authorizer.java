package com.torrerio.imanager.security.core;

/**
 * 鉴权接口
 */
public interface Authorizer {
	/**
	 * 判断用户是否拥有某个权限
	 * 
	 * @param userId 用户 id
	 * @param permission 权限串
	 * @return 权限串所标识的权限是否为指定用户所拥有
	 */
	boolean isPermitted(UserId userId, String permission);
}
