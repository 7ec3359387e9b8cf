/*
 * Checks a username and password against the stored user record and returns the user's id as a
 * string on success, or null when the user is unknown or the password does not match. Shiro's
 * DefaultPasswordService compares the submitted plain password with the stored hashed value.
 */
package com.torrerio.imanager.impl.cas;

import com.torrerio.imanager.casserver.bridging.api.AuthenticateUsernamePassword;
import com.torrerio.imanager.commontypes.UserInfo;
import com.torrerio.imanager.dao.UserDao;

import org.apache.shiro.authc.credential.DefaultPasswordService;

public class AuthenticateUsernamePasswordImpl implements AuthenticateUsernamePassword {
	private UserDao userDao;

	@Override
	public String authenticate(String username, String password) {
		UserInfo user = userDao.getUserByName(username);
		if (user == null) {
			return null;
		}
		if (new DefaultPasswordService().passwordsMatch(password, user.password)) {
			return String.valueOf(user.id);
		}
		return null;
	}

	public void setUserDao(UserDao value) {
		this.userDao = value;
	}

}
