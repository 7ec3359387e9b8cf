/*
 * Grants access only when the current subject holds every permission string configured for the
 * path, and redirects other requests to the login URL with the current address as the return
 * target.
 */
package com.torrerio.imanager.security.web;

import com.torrerio.imanager.security.util.LoginRedirectionUtil;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.subject.Subject;

/**
 * 检查当前用户是否拥有所需权限，否则跳转登录页面要求登录
 */
public class PermissionsAuthorizationFilter extends AuthorizationFilter {

	@Override
	protected boolean isAccessAllowed(HttpServletRequest request, HttpServletResponse response, String[] perms) {
		Subject subject = getSubject(request, response);
		boolean isPermitted = true;
		// No configured permissions means access is allowed; one permission uses isPermitted,
		// several require isPermittedAll.
		if (perms != null && perms.length > 0) {
			if (perms.length == 1) {
				if (!subject.isPermitted(perms[0])) {
					isPermitted = false;
				}
			} else {
				if (!subject.isPermittedAll(perms)) {
					isPermitted = false;
				}
			}
		}

		return isPermitted;
	}

	/**
	 * 未通过权限检查时的处理：跳转到登录页面
	 */
	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
		LoginRedirectionUtil.redirect(request, response, getLoginUrl());
		return false;
	}
}
