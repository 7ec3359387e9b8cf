/*
 * Response wrapper that silently drops setHeader calls for ETag, Last-Modified and Cache-Control,
 * matched case-insensitively, and passes every other header through. Only setHeader is
 * intercepted; addHeader and date-header calls reach the wrapped response.
 */
package com.torrerio.imanager.web;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;

class HeaderFilteringResponseWrapper extends HttpServletResponseWrapper {

	public HeaderFilteringResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public void setHeader(String name, String value) {
		if(StringUtils.equalsIgnoreCase(name, "ETag")){
			return;
		}
		if(StringUtils.equalsIgnoreCase(name, "Last-Modified")){
			return;
		}
		if(StringUtils.equalsIgnoreCase(name, "Cache-Control")){
			return;
		}
		super.setHeader(name, value);
	}
}
