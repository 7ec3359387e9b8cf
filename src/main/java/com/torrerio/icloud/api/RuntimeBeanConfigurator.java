/*
 * Adjusts a bean identified by id and returns the bean to use; NULL returns the bean it was given,
 * unchanged.
 */
package com.torrerio.icloud.api;

public interface RuntimeBeanConfigurator {

	RuntimeBeanConfigurator NULL = new RuntimeBeanConfigurator() {
		@Override
		public <T> T configure(String beanId, T bean) {
			return bean;
		}
	};

	<T> T configure(String beanId, T bean);
}
