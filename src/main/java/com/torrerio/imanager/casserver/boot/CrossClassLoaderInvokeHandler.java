/*
 * Invocation handler for a proxy whose interface comes from one class loader, forwarding each call
 * to a target object whose matching interface comes from another.
 */
package com.torrerio.imanager.casserver.boot;

import com.google.common.reflect.AbstractInvocationHandler;

import java.lang.reflect.Method;

/**
 * 跨classloader的代理调用处理器
 */
public class CrossClassLoaderInvokeHandler extends AbstractInvocationHandler {

  private Object target;
  private ClassLoader classLoader;

  public CrossClassLoaderInvokeHandler(Object toInvokeOn,
      ClassLoader targetClassLoader) {
    this.target = toInvokeOn;
    this.classLoader = targetClassLoader;
  }

  @Override
  protected Object handleInvocation(Object proxy, Method method, Object[] args)
      throws Throwable {
    // The declaring type and every parameter type are loaded again by name in the target's loader,
    // because Method objects from the proxy's loader cannot be called on the target. Arguments and
    // the return value are passed through unchanged, so they must be types that both loaders
    // share.
    Class<?> cls = classLoader.loadClass(method.getDeclaringClass().getName());
    Class<?>[] parameterTypes = method.getParameterTypes();
    Class<?>[] targetParameterTypes = new Class<?>[parameterTypes.length];
    for (int i = 0; i < targetParameterTypes.length; i++) {
      targetParameterTypes[i] =
          classLoader.loadClass(parameterTypes[i].getName());
    }
    return cls.getMethod(method.getName(), targetParameterTypes).invoke(target,
        args);
  }

}
