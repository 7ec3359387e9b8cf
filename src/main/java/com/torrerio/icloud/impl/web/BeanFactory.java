/*
 * Publishes an APIFactory, set through any instance, via a volatile static getter. It returns null
 * until set.
 */
package com.torrerio.icloud.impl.web;

public class BeanFactory {

    private static volatile APIFactory apiFactory;

    public static APIFactory getAPIFactory() {
        return apiFactory;
    }

    public void setApiFactory(APIFactory apiFactory) {
        BeanFactory.apiFactory = apiFactory;
    }
}
