/*
 * Forwards HTTP requests under the /elasticsearch prefix to a configured base URL and streams the
 * upstream reply back as this filter's response. The request is answered here and never passed
 * down the filter chain. Only the method, remaining path, query string and body are forwarded, and
 * request headers are not copied. From the reply, only the status, Content-Type and body are
 * returned.
 */
package com.torrerio.imanager.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ElasticSearchProxy implements Filter {

	private String forwardBase;
	
	public ElasticSearchProxy(String forwardBase) {
		super();
		this.forwardBase = forwardBase;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		String method = request.getMethod();
		// Strips the context path plus "/elasticsearch": with context "/im" and URI
		// "/im/elasticsearch/_search" the path becomes "/_search", which is appended directly to
		// forwardBase.
		String path = StringUtils.substring(request.getRequestURI(), request.getContextPath().length() + "/elasticsearch".length());
		URL url = request.getQueryString()==null ? new URL(forwardBase + path) : new URL(forwardBase + path + "?" + request.getQueryString());
		URLConnection conn = url.openConnection();
		HttpURLConnection httpConn = (HttpURLConnection)conn;
		httpConn.setRequestMethod(method);

		try(ServletInputStream input = request.getInputStream();) {
			// A body is sent only when a positive Content-Length is declared or a
			// Transfer-Encoding header is present, and setDoOutput must be set before connect()
			// for the output stream to be usable.
			boolean hasInput = request.getContentLength()>0 || request.getHeader("Transfer-Encoding")!=null;
			if(hasInput){
				httpConn.setDoOutput(true);
			}
			httpConn.connect();
			if(hasInput){
				try(OutputStream output = httpConn.getOutputStream();){
					IOUtils.copy(input, output);				
				}
			}
			int responseCode = httpConn.getResponseCode();
			response.setContentType(httpConn.getHeaderField("Content-Type"));
			// Codes of 400 and above are read from the error stream, which may be null, hence the
			// null check below; the status is set before any body is written.
			try(InputStream responseInput = responseCode < 400?httpConn.getInputStream():httpConn.getErrorStream()){
				response.setStatus(responseCode);
				try(OutputStream responseOutput = resp.getOutputStream()){
					if(responseInput != null){
						IOUtils.copy(responseInput, responseOutput);
					}
				}
			}		
		}
	}

	@Override
	public void destroy() {		
	}

	public void setForwardBase(String forwardBase) {
		this.forwardBase = forwardBase;
	}

}
