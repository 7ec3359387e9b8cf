/*
 * Sends every request it handles to the login server, with a service URL built from the request
 * scheme, the Host header and the configured callback path. It never continues the filter chain.
 * Before redirecting, it stores the decoded 'from' part of the Referer in the Shiro session under
 * pac4jRequestedUrl.
 */
package com.torrerio.imanager.security.web;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;

public class CASLoginFilter implements Filter{

	private String casLoginUrl;
	private String callbackUrl;
	
	public void setCasLoginUrl(String casLoginUrl) {
		this.casLoginUrl = casLoginUrl;
	}
	
	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		
		String host = httpRequest.getHeader("Host");
		String pac4jRequestUrl = httpRequest.getHeader("Referer");
		// Everything after the first 'from=' is kept, including any later parameters; e.g. Referer
		// '/login?from=%2Fhome' stores '/home'.
		if (StringUtils.isNotEmpty(pac4jRequestUrl) && pac4jRequestUrl.contains("from=")) {
			SecurityUtils.getSubject().getSession().
					setAttribute("pac4jRequestedUrl", URLDecoder.decode(pac4jRequestUrl.substring(pac4jRequestUrl.indexOf("from=") + 5), "UTF-8"));
		}
		
		httpResponse.sendRedirect(casLoginUrl + 
				"?service=" + httpRequest.getScheme() + "://" + host + callbackUrl);
	}

	@Override
	public void destroy() {}

}
