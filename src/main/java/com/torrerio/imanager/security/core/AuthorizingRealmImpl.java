/*
 * Answers Shiro login and permission lookups through MyBatis statements in the Auth namespace.
 * Login takes the username from a username/password token, loads the user's id and stored
 * password, and returns three principals: the login name and two user-id wrappers built from the
 * same numeric id. Authorization later finds the first UserId among those principals and loads its
 * role and permission sets. setSqlSession must run before either lookup.
 */
package com.torrerio.imanager.security.core;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * 使用Mybatis实现的权限Realm
 */
public class AuthorizingRealmImpl extends AuthorizingRealm{

	private SqlSession sqlSession;
	
	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		// Takes the first principal of type UserId, such as the one added at login; a collection
		// without one yields null, so no roles or permissions are granted.
		UserId userId = Iterables.getFirst(principals.byType(UserId.class), null);
		if (userId == null) {
			return null;
		}
		
		AuthorizationInfoEntity entity = sqlSession.selectOne("Auth.queryAuthorizationInfoById", userId.value);
		
		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
		// Null or empty sets are skipped, leaving the info without roles or permissions.
		if (CollectionUtils.isNotEmpty(entity.roles)) {
			info.addRoles(entity.roles);
		}
		if (CollectionUtils.isNotEmpty(entity.permissions)) {
			info.addStringPermissions(entity.permissions);
		}
		return info;
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken tk) throws AuthenticationException{
		String loginName = ((UsernamePasswordToken)tk).getUsername();
		if (StringUtils.isEmpty(loginName)) {
			return null;
		}
		
		AuthenticationInfoEntity entity = sqlSession.selectOne("Auth.queryAuthenticationInfoByLoginName", loginName);
		if (entity==null) {
			return null;
		}
		
		List<Object> principals = Lists.newArrayList();
		principals.add(loginName);
		principals.add(new UserId(entity.id));
		principals.add(new com.torrerio.icloud.commontypes.UserId(String.valueOf(entity.id)));
		
		return new SimpleAuthenticationInfo(principals, entity.password, getName());
	}
	
	public void setSqlSession(SqlSession sqlSession) {
		this.sqlSession = sqlSession;
	}
}
