/*
 * Filter that answers every request with status 500 and a UTF-8 plain-text body holding a message
 * followed by an exception's stack trace, without calling the rest of the chain.
 */
package com.torrerio.imanager.web;

import com.google.common.base.Charsets;
import com.google.common.net.MediaType;
import com.torrerio.online.web.handlers.HttpFilter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class InitFailedFilter extends HttpFilter {

	private String message;
	
	
	public InitFailedFilter(String msg, Exception e) {
		super();
		// The message and the trace are joined with no separator between them.
		this.message = msg + ExceptionUtils.getStackTrace(e);
	}


	@Override
	protected void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		resp.setStatus(500);
		resp.setCharacterEncoding(Charsets.UTF_8.name());
		resp.setContentType(MediaType.PLAIN_TEXT_UTF_8.toString());
		PrintWriter writer = resp.getWriter();
		try{
			writer.print(message);
		}finally{
			// Closing the writer ends the response body.
			IOUtils.closeQuietly(writer);
		}
	}
	
	

}
