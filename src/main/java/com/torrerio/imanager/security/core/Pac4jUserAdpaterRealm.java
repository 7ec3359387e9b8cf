/*
 * Turns a pac4j profile into a login for an internal user. The external id comes from the profile
 * id or a configured attribute and is mapped to an internal id; when it is unmapped, a user is
 * registered and linked while holding a lock. The internal id then loads username, id and password
 * through the SqlSession, which become three principals and the credentials. The mapper, register
 * and SqlSession setters must run before the first login.
 */
package com.torrerio.imanager.security.core;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.torrerio.imanager.dao.mapper.ExternalUserMapper;

import io.buji.pac4j.token.Pac4jToken;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.shiro.ShiroException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.util.Initializable;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.core.profile.ProfileHelper;

/**
 * 将外部用户转换为系统内部用户的{@link Realm}实现
 * <p>
 * 在成功处理外部用户认证后，{@code Pac4jUserAdpaterRealm}根据配置返回该外部用户的某个属性，
 * 并从用户同步表中获取该用户所映射的系统内部用户的 id。
 * <p>
 * 如果表中存在记录，取出记录中的系统内部用户id，进行用户权限查询和用户认证；
 * 如果不存在记录，使用{@link ExternalUserRegister}在系统中创建新用户，并在用户同步表中创建记录，
 * 其中新创建用户的用户名来自外部用户属性。
 */
public class Pac4jUserAdpaterRealm implements Realm, Initializable {

	private SqlSession sqlSession;
	
	public void setSqlSession(SqlSession sqlSession) {
		this.sqlSession = sqlSession;
	}
	
	private String realmName = "Pac4jUserAdpaterRealm";
	@Override
	public String getName() {
		return realmName;
	}
	
	public void setName(String value) {
		this.realmName = value;
	}
	
	/**
	 * Profile attribute holding the external id; when empty, the profile's own id is used.
	 */
	private String identityAttribute;
	
	public void setIdentityAttribute(String value) {
		this.identityAttribute = value;
	}
	
	/**
	 * Profile attribute giving the name for a newly registered user; when empty, the external id
	 * string is used instead.
	 */
	private String nameAttribute;
	
	public void setNameAttribute(String value) {
		this.nameAttribute = value;
	}
	
	// 外部用户 id 与系统内部用户 id 映射关系查询接口
	private ExternalUserMapper externalUserMapper;
	
	public void setExternalUserMapper(ExternalUserMapper externalUserMapper) {
		this.externalUserMapper = externalUserMapper;
	}
	
	// 外部用户注册器
	private ExternalUserRegister externalUserRegister;

	public void setExternalUserRegister(ExternalUserRegister externalUserRegister) {
		this.externalUserRegister = externalUserRegister;
	}
	
	@Override
	public void init() throws ShiroException {}

	@Override
	public boolean supports(AuthenticationToken token) {
		// Accepts only Pac4jToken instances, so the cast in getAuthenticationInfo holds for tokens
		// Shiro routes here.
		return token != null && Pac4jToken.class.isAssignableFrom(token.getClass());
	}

	/**
	 * Serializes the create-if-absent path within this realm instance, so two logins for the same
	 * new external id do not both register a user.
	 */
	private Lock lock = new ReentrantLock();
	
	@Override
	public AuthenticationInfo getAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		Optional<CommonProfile> profileOptional = ProfileHelper.flatIntoOneProfile(((Pac4jToken) token).getProfiles());
		if (!profileOptional.isPresent()) {
			return null;
		}
		CommonProfile profile = profileOptional.get();
		Object externalId = StringUtils.isEmpty(identityAttribute) ?
				profile.getId() : profile.getAttribute(identityAttribute);
		// A missing id value throws here, with the profile id in the message, before any mapping
		// lookup.
		Preconditions.checkNotNull(externalId, "id absent: %s", profile.getId());
		String externalIdStr = String.valueOf(externalId);
		
		Long userId = externalUserMapper.getInternalId(externalIdStr);
		if (userId == null) {
			try {
				lock.lock();
				userId = externalUserMapper.getInternalId(externalIdStr);//拿到锁后再查一次，防止在获取锁过程中，已被其他线程创建用户
				if (userId == null) {
					// The name falls back to the external id when the attribute is unset or absent
					// from the profile; e.g. id 'u1' with no name value registers user 'u1'.
					Object externalName = StringUtils.isEmpty(nameAttribute) ? 
						externalIdStr : profile.getAttribute(nameAttribute);
					userId = registExternalUser(externalIdStr,
							externalName == null ? externalIdStr : String.valueOf(externalName),
							profile.getRoles(), profile.getPermissions());
				}
			}finally {
				lock.unlock();
			}
			
		}
		
		// Loads by internal id, so a mapped id with no user row ends in null info.
		AuthenticationInfoEntity entity = sqlSession.selectOne("Auth.queryAuthenticationInfoByUserId", userId);
		if (entity == null) {
			return null;
		}
		
		List<Object> principals = Lists.newArrayList();
		principals.add(entity.username);
		principals.add(new UserId(entity.id));
		principals.add(new com.torrerio.icloud.commontypes.UserId(String.valueOf(entity.id)));
		
		return new SimpleAuthenticationInfo(principals, entity.password, getName());
	}
	
	/**
	 * Registers first, then links the external id to the returned internal id, so a mapping only
	 * ever points at a created user.
	 */
	private long registExternalUser(String externalUserId, String externalUserName, Set<String> externalRoles,
			Set<String> externalPermissions) {
		long userId = externalUserRegister.regist(externalUserName, externalRoles, externalPermissions);
		externalUserMapper.link(externalUserId, userId);
		return userId;
	}
}
