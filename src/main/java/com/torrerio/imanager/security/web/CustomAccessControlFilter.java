package com.torrerio.imanager.security.web;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.AccessControlFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * Base for Shiro access filters whose subclasses judge the current subject, the HTTP request and
 * response and the filter's configured strings. On denial it returns false without writing any
 * response unless a subclass overrides that.
 */
public abstract class CustomAccessControlFilter extends AccessControlFilter {
	@Override
	protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue)
			throws Exception {
		HttpServletRequest httpRequest = WebUtils.toHttp(request);
		HttpServletResponse httpResponse = WebUtils.toHttp(response);

		return isAccessAllowed(getSubject(request, response), httpRequest, httpResponse,
				(String[]) (mappedValue == null ? ArrayUtils.EMPTY_STRING_ARRAY : (String[]) mappedValue));
	}

	protected abstract boolean isAccessAllowed(Subject subject, HttpServletRequest request,
			HttpServletResponse response, String[] mappedValue);

	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
		return false;
	}
}
