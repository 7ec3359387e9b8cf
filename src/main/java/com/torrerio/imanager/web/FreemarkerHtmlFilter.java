/*
 * Serves FreeMarker templates for requests whose servlet path contains "/html", rendering the
 * template named by the rest of the path, and passes all other requests down the chain. A missing
 * template is answered with a 404 template loaded once in init(), so the template configuration
 * must be set before init(). Each template receives the context path under two names, "context"
 * and "static", and is written as UTF-8.
 */
package com.torrerio.imanager.web;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateNotFoundException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FreemarkerHtmlFilter implements Filter {

	private Configuration templateConfiguration;
	private Template notFoundTemplate;
	private static final String HTML_PATH = "/html";

	@Override
	public void init(FilterConfig arg0) throws ServletException {
		try {
			notFoundTemplate = templateConfiguration.getTemplate("404.html");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setTemplateConfiguration(Configuration templateConfiguration) {
		this.templateConfiguration = templateConfiguration;
	}

	@Override
	public void doFilter(ServletRequest arg0, ServletResponse arg1, FilterChain arg2)
			throws IOException, ServletException {
		doFilter((HttpServletRequest) arg0, (HttpServletResponse) arg1, arg2);
	}

	public void doFilter(HttpServletRequest arg0, HttpServletResponse arg1, FilterChain arg2)
			throws IOException, ServletException {

		String templateName = this.extractTemplateName(arg0);
		if (templateName == null) {
			arg2.doFilter(arg0, arg1);
			return;
		}
		Template template = null;
		try {
			template = templateConfiguration.getTemplate(templateName);
		} catch (TemplateNotFoundException e) {
			// Only a missing template falls back; other IOExceptions from loading propagate.
			template = notFoundTemplate;
		}
		try(Writer responseWriter = new OutputStreamWriter(arg1.getOutputStream(), Charsets.UTF_8);){
			Map<String, String> datamodel = Maps.newHashMap();
			String contextPath = arg0.getContextPath();
			// A root context path of "/" becomes empty so templates can prefix their own "/..."
			// links without doubling the slash.
			if("/".equals(contextPath)){
				contextPath = "";
			}
			datamodel.put("context", contextPath);
			datamodel.put("static", contextPath);
			template.process(datamodel, responseWriter);
		} catch (TemplateException e) {
			// FreeMarker errors are rethrown as IOException to fit the filter signature.
			throw new IOException(e);
		}
	}

	private String extractTemplateName(HttpServletRequest arg0) throws IOException {
		String servletPath = arg0.getServletPath();
		int index = servletPath.indexOf(HTML_PATH);
		if (index == -1) {
			return null;
		}
		// Skips "/html" and the following slash, so "/html/index.html" gives "index.html"; the
		// match may sit anywhere, so "/a/html/b.html" gives "b.html".
		return servletPath.substring(index + HTML_PATH.length() + 1);
	}

	@Override
	public void destroy() {
		this.templateConfiguration.clearTemplateCache();
	}
}
