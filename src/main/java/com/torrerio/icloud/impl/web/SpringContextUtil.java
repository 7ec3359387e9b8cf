/*
 * Keeps the Spring ApplicationContext in a static field when Spring calls setApplicationContext,
 * so code outside the container can look up beans by name.
 */
package com.torrerio.icloud.impl.web;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringContextUtil.applicationContext = applicationContext;
    }

    /**
     * Throws IllegalStateException until the context has been set; an unknown bean name raises
     * Spring's BeansException.
     */
    public static Object getBean(String name) {
        if (applicationContext == null) {
            throw new IllegalStateException("No Spring application context has been set on SpringContextUtil");
        }
        return applicationContext.getBean(name);
    }
}
