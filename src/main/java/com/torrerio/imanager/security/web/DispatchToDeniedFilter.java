/*
 * Checks for a principal through the base filter's hook and, on denial, forwards with a wrapped
 * request so that the target sees adjusted paths.
 */
package com.torrerio.imanager.security.web;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * 若当前用户未登录则将请求转发到'/security/denied'。不跳转，直接转发，这样地址栏不会变化
 */
public class DispatchToDeniedFilter extends AuthorizationFilter {

	@Override
	protected boolean isAccessAllowed(HttpServletRequest request, HttpServletResponse response, String[] mappedValue) {
		return getSubject(request, response).getPrincipal() != null;
	}
	
	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
		final String contextPath = request.getServletContext().getContextPath();
		// The wrapper makes the forwarded request report servlet path '/security' and URI context
		// plus '/security/denied'; e.g. context '/app' gives '/app/security/denied'.
		request.getRequestDispatcher("/security/denied").forward(new HttpServletRequestWrapper((HttpServletRequest) request) {
			public String getServletPath() {
				return "/security";
			}
			public String getRequestURI() {
				return contextPath + "/security/denied";
			}
		}, response);
		return false;
	}
}
