package com.torrerio.icloud.impl;

import com.torrerio.icloud.api.ContextProvider;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Gives an object made at run time the beans its setters take, by type (a setter without a bean is left alone).
 */
public class ContextProviderImpl implements ContextProvider, BeanFactoryAware {

	private AutowireCapableBeanFactory beanFactory;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		// The cast needs a factory that can autowire; a factory of another kind fails here with a
		// ClassCastException.
		this.beanFactory = (AutowireCapableBeanFactory) beanFactory;
	}

	@Override
	public void provide(Object target) {
		// A null target is ignored.
		if (target != null) {
			beanFactory.autowireBeanProperties(target, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
		}
	}
}
