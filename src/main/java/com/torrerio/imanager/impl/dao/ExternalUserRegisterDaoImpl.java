/*
 * Registers an externally authenticated user as a local account with a random hashed password,
 * choosing a free user name by adding a numeric suffix. When any of the user's roles is configured
 * as an admin role, it also grants full permission. Setters supply the mapper, an optional
 * password service and the admin role names before regist is called.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.torrerio.imanager.commontypes.UserInfo;
import com.torrerio.imanager.dao.mapper.UserMapper;
import com.torrerio.imanager.security.core.ExternalUserRegister;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.RandomStringGenerator;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordService;
import org.springframework.transaction.annotation.Transactional;

public class ExternalUserRegisterDaoImpl implements ExternalUserRegister {

    /**
     * Defaults to Shiro's DefaultPasswordService until setPasswordService replaces it.
     */
    private PasswordService passwordService = new DefaultPasswordService();
    private UserMapper userMapper;
    /**
     * Empty until setAdminRoles runs, so by default no role grants admin rights.
     */
    private Set<String> adminRoles = Collections.emptySet();
    /**
     * Produces lowercase letters from 'a' to 'z', drawing randomness from SecureRandom.
     */
    private RandomStringGenerator randomStringGenerator = new RandomStringGenerator.Builder().withinRange( 'a', 'z' ).usingRandom( new SecureRandom()::nextInt ).build();

    public void setPasswordService( PasswordService passwordService ) {
        this.passwordService = passwordService;
    }

    public void setUserMapper(UserMapper mapper) {
        this.userMapper = mapper;
    }

    @Override
    @Transactional
    public long regist(String userName, Set<String> roles, Set<String> permissions) {

        UserInfo userInfo = new UserInfo();
        userInfo.username = userName;
        // The 16-letter random password is hashed and stored on the user; it is not returned to
        // the caller.
        userInfo.password = passwordService.encryptPassword( randomStringGenerator.generate( 16 ) );

        // A result of zero is treated as a name clash. The loop below then tries userName_1
        // through userName_99 in turn, stopping at the first insert that succeeds.
        int affect = userMapper.insertUserIfAbsent( userInfo );
        //避免同名资源已存在的情况，尝试后 100 次。
        for (int i = 1; affect == 0 && i < 100; ++i) {
            userInfo.username = userName + "_" + i;
            affect = userMapper.insertUserIfAbsent( userInfo );
        }

        // If every name was taken, an IllegalStateException is thrown and no admin rows are
        // written.
        Preconditions.checkState( affect != 0 );
        // A user holding any role in adminRoles gets a "*" permission and an external-admin
        // record, both keyed by the id set on userInfo during the insert.
        if (CollectionUtils.containsAny( adminRoles, roles )) {
            userMapper.insertPermission( userInfo.id, "*" );
            userMapper.insertExternalAdmin( userInfo.id );
        }

        return userInfo.id;
    }

    public void setAdminRoles(String adminRoleNames) {
        // Splits on commas, and adjacent separators produce no empty names: "admin,,ops" gives
        // {admin, ops}. Surrounding whitespace is kept as part of each name.
        adminRoles = Sets.newHashSet( StringUtils.split( adminRoleNames, ',' ) );
    }
}
