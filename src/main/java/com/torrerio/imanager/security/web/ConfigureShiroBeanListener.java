/*
 * Starts the Shiro web environment when the servlet context starts, then has Spring configure the
 * named objects inside it, and destroys the environment on shutdown. setApplicationContext and
 * setBeanIds must run before contextInitialized, since the loop uses both.
 */
package com.torrerio.imanager.security.web;

import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.shiro.env.DefaultEnvironment;
import org.apache.shiro.web.env.EnvironmentLoader;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ConfigureShiroBeanListener extends EnvironmentLoader
				implements ServletContextListener, ApplicationContextAware {

	private AutowireCapableBeanFactory beanFactory;
	
	private List<String> beanIds;
	
	public void setBeanIds(List<String> beanIds) {
		// Copies the list so later changes by the caller do not affect startup.
		this.beanIds = Lists.newArrayList(beanIds);
	}
	
	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		DefaultEnvironment env = (DefaultEnvironment)initEnvironment(servletContextEvent.getServletContext());
		for (String id : beanIds) {
			// Each id is fetched from the Shiro environment and passed to Spring's configureBean
			// under that same name.
			beanFactory.configureBean(env.getObject(id, Object.class), id);
		}
		
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		destroyEnvironment(sce.getServletContext());
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		beanFactory = applicationContext.getAutowireCapableBeanFactory();
	}

}
