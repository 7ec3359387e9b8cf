/*
 * Allows a request only when the subject has a principal, ignoring configured values; otherwise it
 * redirects to the login URL, carrying the current URI and query as 'from'.
 */
package com.torrerio.imanager.security.web;

import com.torrerio.imanager.security.util.LoginRedirectionUtil;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.subject.Subject;

/**
 * 若当前用户未登录则跳转到登录页面，要求用户登录
 */
public class RedirectToLoginIfNotFilter extends CustomAccessControlFilter {
	
	@Override
	protected boolean isAccessAllowed(Subject subject, HttpServletRequest request, HttpServletResponse response,
			String[] mappedValue) {
		
		return subject.getPrincipal() != null; 
	}

	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
		// Returns false after redirecting, so the chain stops and the request goes no further.
		LoginRedirectionUtil.redirect(request, response, getLoginUrl());
		return false;
	}
}
