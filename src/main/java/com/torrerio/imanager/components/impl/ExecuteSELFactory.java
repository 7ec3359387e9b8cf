package com.torrerio.imanager.components.impl;

import com.torrerio.ibase.commons.Factory;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanExpressionContext;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;

/**
 * Factory whose objects come from a Spring expression, evaluated against the owning bean factory
 * on every newObject call.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ExecuteSELFactory<T> implements Factory<T>, BeanFactoryAware {
    ConfigurableBeanFactory beanFactory;
    private String expression;

    /**
     * 创建一个业务对象
     *
     * @return 业务对象实例
     */
    @Override
    public T newObject() {
        // The stored expression has no delimiters, so it is wrapped in #{...} here. The cast is
        // unchecked, so a wrong result type surfaces only where the caller uses it.
        return (T) beanFactory.getBeanExpressionResolver().evaluate("#{" + expression + "}",
                new BeanExpressionContext(beanFactory, null));
    }

    /**
     * Callback that supplies the owning factory to a bean instance.
     * <p>Invoked after the population of normal bean properties
     * but before an initialization callback like
     * InitializingBean's afterPropertiesSet or a custom init-method.
     *
     * @param beanFactory owning BeanFactory (never null).
     *                    The bean can immediately call methods on the factory.
     * @throws BeansException in case of initialization errors
     */
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // The owning factory must be a ConfigurableBeanFactory; any other kind fails this cast
        // during wiring.
        this.beanFactory = (ConfigurableBeanFactory) beanFactory;
    }

    public void setSEL(String sel) {
        this.expression = sel;
    }
}
