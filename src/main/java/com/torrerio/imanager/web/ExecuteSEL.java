/*
 * Evaluates a list of Spring expression strings against the owning bean factory for their side
 * effects only; results are discarded.
 */
package com.torrerio.imanager.web;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanExpressionContext;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;

public class ExecuteSEL implements BeanFactoryAware {

	private String[] SELs;
	private ConfigurableBeanFactory beanFactory;
	
	public void execute(){
		for(String sel:SELs){
			// Each string is wrapped in #{...} so the factory's resolver treats it as an
			// expression; both setters must have run before execute().
			beanFactory.getBeanExpressionResolver().evaluate("#{" + sel + "}", new BeanExpressionContext(beanFactory, null));
		}
	}
	
	@Override
	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = (ConfigurableBeanFactory) beanFactory;
	}

	public void setSELs(String[] sELs) {
		SELs = ArrayUtils.clone(sELs);
	}

}
