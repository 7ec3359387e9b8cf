/*
 * Base for Shiro access filters whose subclasses decide access from the HTTP request, the response
 * and a copy of the configured string values; denied requests are forwarded to a configured URL.
 */
package com.torrerio.imanager.security.web;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.shiro.web.filter.AccessControlFilter;

public abstract class AuthorizationFilter extends AccessControlFilter {

	private String unauthorizedUrl;
	
	public void setUnauthorizedUrl(String unauthorizedUrl) {
		this.unauthorizedUrl = unauthorizedUrl;
	}
	
	@Override
	protected final boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) throws Exception {
		// Cloning keeps subclasses from altering the filter's configured values; a null mapping
		// stays null.
		String[] values = (String[]) mappedValue;
		return isAccessAllowed((HttpServletRequest) request, (HttpServletResponse) response,
				ArrayUtils.clone(values));
	}
	
	protected abstract boolean isAccessAllowed(HttpServletRequest request, HttpServletResponse response, String[] values);
	
	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
		// Forwards rather than redirects, so the browser address stays unchanged, and returns
		// false to stop the chain.
		request.getRequestDispatcher(unauthorizedUrl).forward(request, response);
		return false;
	}

}
