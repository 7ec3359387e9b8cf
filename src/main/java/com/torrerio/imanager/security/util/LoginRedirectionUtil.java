package com.torrerio.imanager.security.util;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.web.util.WebUtils;

/**
 * 登录跳转工具类。
 * 支持未登录访问受保护资源时跳转到登录页面，以及登录跳转回到之前的页面。
 */
public class LoginRedirectionUtil {

	/** 登录页面查询参数中表示回跳地址的参数名 */
	public static final String QUERY_FROM = "from";
	/** 登录页面查询参数中表示回跳地址的前缀部分 */
	private static final String FROM_PARAM_PREFIX = QUERY_FROM + '=';
	
	/**
	 * 跳转到指定的登录 url，回跳地址为跳转之前的 url
	 * 
	 * @param httpRequest http 请求
	 * @param response 响应
	 * @param loginUrl 登录 url
	 * @throws IOException
	 */
	public static void redirect(HttpServletRequest httpRequest, HttpServletResponse response, String loginUrl) throws IOException {
		Map<String, Object> queryParams = new HashMap<>();
		String from = httpRequest.getRequestURI();
		String queryString = httpRequest.getQueryString();
		// The return address keeps the query string, e.g. /app/list with a=1 becomes
		// /app/list?a=1.
		queryParams.put(QUERY_FROM, StringUtils.isEmpty(queryString) ? from : (from + '?' + queryString));
		
		// The redirect is context-relative with HTTP 1.0 compatibility off; Shiro URL-encodes the
		// from value.
		WebUtils.issueRedirect(httpRequest, response, loginUrl, queryParams, true, false);
	}
	
	/**
	 * 从 url 中提取回调地址查询参数的值
	 * @param url url
	 * @param defaultValue 默认值
	 * @return url 中表示回调地址的查询参数的值
	 */
	public static String getFromParameter(String url, String defaultValue) {
		if (StringUtils.isEmpty(url)) {
			return defaultValue;
		}
		
		URL u;
		try {
			// Requires an absolute URL; a relative one is malformed and yields the default.
			u = new URL(url);
		} catch (MalformedURLException e) {
			return defaultValue;
		}
		
		String query = u.getQuery();
		if (query == null) {
			return defaultValue;
		}
		
		// The first non-blank from value wins; an empty from= is skipped and later parameters are
		// tried.
		for (String param : StringUtils.split(query, '&')) {
			if (StringUtils.startsWith(param, FROM_PARAM_PREFIX)) {
				String v = StringUtils.substring(param, FROM_PARAM_PREFIX.length());
				if (StringUtils.isNoneBlank(v)) {
					try {
						// Reverses the encoding applied in redirect, e.g. %2Fapp%3Fa%3D1 becomes
						// /app?a=1.
						return URLDecoder.decode(v, Charsets.UTF_8.name());
					} catch (UnsupportedEncodingException e) {
						return v;//不会到达的代码
					}
				}
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * 跳转到指定的登录 url，回跳地址为跳转之前的 url
	 * 
	 * @param request http 请求
	 * @param response 响应
	 * @param loginUrl 登录 url
	 * @throws IOException
	 */
	public static void redirect(ServletRequest request, ServletResponse response, String loginUrl) throws IOException {
		redirect((HttpServletRequest) request, (HttpServletResponse) response, loginUrl);
	}
}
