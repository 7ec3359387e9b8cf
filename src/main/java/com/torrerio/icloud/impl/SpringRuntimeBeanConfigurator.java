package com.torrerio.icloud.impl;

import com.torrerio.icloud.api.RuntimeBeanConfigurator;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Configures an object made at run time with the bean definition of the given id (usually an abstract one): its
 * property values, aware callbacks and init method. Without such a definition the object is returned as it is.
 */
public class SpringRuntimeBeanConfigurator implements RuntimeBeanConfigurator, BeanFactoryAware {

	private ConfigurableListableBeanFactory beanFactory;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		// The factory must be a ConfigurableListableBeanFactory; any other kind fails this cast
		// when the bean is set up.
		this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T configure(String beanId, T bean) {
		// configureBean needs an existing definition, so a null bean, a null id or an unknown id
		// returns the object unchanged.
		if (bean == null || beanId == null || !beanFactory.containsBeanDefinition(beanId)) {
			return bean;
		}
		return (T) beanFactory.configureBean(bean, beanId);
	}
}
