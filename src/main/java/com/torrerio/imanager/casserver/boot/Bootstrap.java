/*
 * Starts an embedded Jetty server that runs a web application whose classes come from a separate
 * class loader, and links that application's Spring context back to collaborators held here. The
 * setters, including setContextLoader, must all run before start, since start and the listener it
 * builds read the fields directly. During startup, the web application's ContextLoaderListener is
 * swapped for one built by reflection. It carries a proxy that adds a bean post-processor to the
 * bean factory, and each bean is handed the user attribute source, authenticator and service
 * authorizer before it is initialised.
 */
package com.torrerio.imanager.casserver.boot;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.reflect.AbstractInvocationHandler;
import com.google.common.reflect.Reflection;
import com.torrerio.imanager.casserver.bridging.api.AuthenticateUsernamePassword;
import com.torrerio.imanager.casserver.bridging.api.AuthenticateUsernamePasswordAware;
import com.torrerio.imanager.casserver.bridging.api.ServiceAuthorizer;
import com.torrerio.imanager.casserver.bridging.api.ServiceAuthorizerAware;
import com.torrerio.imanager.casserver.bridging.api.UserAttribute;
import com.torrerio.imanager.casserver.bridging.api.UserAttributeAware;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.List;

import javax.servlet.ServletContainerInitializer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NetworkTrafficServerConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class Bootstrap {

  private ClassLoader contextLoader;
  private Server server;
  private int port;
  private String contextPath;
  private String war;
  private UserAttribute userAttribute;
  private AuthenticateUsernamePassword authenticateUsernamePassword;
  private File libDir;
  private ServiceAuthorizer serviceAuthorizer;

  public void setUserAttribute(UserAttribute userAttribute) {
    this.userAttribute = userAttribute;
  }

  public void setAuthenticateUsernamePassword(
      AuthenticateUsernamePassword authenticateUsernamePassword) {
    this.authenticateUsernamePassword = authenticateUsernamePassword;
  }

  public void setLibDir(File libDir) {
    this.libDir = libDir;
  }

  public void setPort(final int port) {
    this.port = port;
  }

  public void setContextPath(final String contextPath) {
    this.contextPath = contextPath;
  }

  public void setWar(final String war) {
    this.war = war;
  }

  @SuppressWarnings({ "unchecked" })
  public void start() throws Exception {
    server = new Server();
    // The listener class is resolved through the web application's loader, so the check below
    // matches the listener the web application actually registers.
    final Class<?> listenerClass = contextLoader.loadClass(ContextLoaderListener.class
        .getName());
    WebAppContext context = new WebAppContext() {
      @Override
      public void addEventListener(EventListener listener) {
        // Any ContextLoaderListener declared by the web application is replaced with one wired to
        // this bootstrap; all other listeners pass through unchanged.
        if (listenerClass.isInstance(listener)) {
          super.addEventListener(Bootstrap.this.createListener());
        } else {
          super.addEventListener(listener);
        }
      }
    };
    if (null != libDir) {
      // Only jar files directly inside libDir are used, not subdirectories; their canonical paths
      // are joined with commas, e.g. a.jar and b.jar give "/x/a.jar,/x/b.jar".
      context.setExtraClasspath(StringUtils.join(Iterables.transform(
          FileUtils.listFiles(libDir, new String[] { "jar" }, false),
          new Function<File, String>() {
            @Override
            public String apply(File file) {
              return canonicalPath(file);
            }

            public String canonicalPath(File file) {
              try {
                return file.getCanonicalPath();
              } catch (IOException e) {
                throw new IllegalStateException(e);
              }
            }
          }), ','));

    }
    context.setContextPath(contextPath);
    context.setWar(war);

    // BootstrapAnnotationConfiguration takes the place of the usual annotation configuration, so
    // servlet container initializers are limited to the one it returns.
    context.setConfigurationClasses(new String[] {
        WebInfConfiguration.class.getName(),
        WebXmlConfiguration.class.getName(),
        MetaInfConfiguration.class.getName(),
        FragmentConfiguration.class.getName(),
        MetaInfConfiguration.class.getName(),
        BootstrapAnnotationConfiguration.class.getName(),
        JettyWebXmlConfiguration.class.getName() });

    // Web application classes, including its Spring classes, load through contextLoader, which is
    // why the listener wiring below goes through reflection.
    context.setClassLoader(contextLoader);
    // A failure while the web application starts makes server.start throw instead of leaving the
    // context unavailable.
    context.setThrowUnavailableOnStartupException(true);

    HandlerCollection handler = new HandlerCollection();
    handler.setHandlers(new Handler[] { context });
    server.setHandler(handler);
    NetworkTrafficServerConnector connector = new NetworkTrafficServerConnector(server);
    connector.setPort(port);
    // The connector listens on every network interface at the configured port.
    connector.setHost("0.0.0.0");
    server.setConnectors(new Connector[] { connector });
    server.start();

  }

  public void stop() throws Exception {
    // Stop is allowed before start, or after start failed before the server existed, and then does
    // nothing.
    if (null != server) {
      server.stop();
    }
  }

  /**
   * Checked reflection errors are wrapped as IllegalStateException, because addEventListener
   * cannot throw checked exceptions.
   */
  private EventListener createListener() {
    try {
      return buildContextListener();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private EventListener buildContextListener()
      throws ReflectiveOperationException, SecurityException {
    // The application context is created through contextLoader so its type matches the Spring
    // classes the web application sees, and not Bootstrap's own copies.
    Object context = instantiateDefault(contextLoader,
        XmlWebApplicationContext.class.getName());
    // The proxy implements the web application's BeanFactoryPostProcessor; each call it handles
    // treats its first argument as the bean factory and adds the injecting post-processor to it
    // before any bean is created.
    Object processor = Reflection.newProxy(contextLoader.loadClass(
        BeanFactoryPostProcessor.class.getName()),
        new AbstractInvocationHandler() {
          @Override
          protected Object handleInvocation(Object proxy, Method method,
              Object[] args) throws Throwable {
            registerBeanPostProcessor(args[0]);
            return null;
          }
        });
    invokeMethod(contextLoader, context,
        ConfigurableApplicationContext.class.getName(),
        "addBeanFactoryPostProcessor",
        new String[] { BeanFactoryPostProcessor.class.getName() },
        new Object[] { processor });
    // EventListener comes from the JDK and is shared by both loaders, so this cast works even
    // though the listener's class came from contextLoader.
    return (EventListener) instantiate(contextLoader,
        ContextLoaderListener.class.getName(),
        new String[] { WebApplicationContext.class.getName() },
        new Object[] { context });
  }

  /**
   * Looks up the declaring type and every parameter type by name in the given loader, then calls
   * the public method with that signature on the target object.
   */
  private Object invokeMethod(ClassLoader classLoader, Object context,
      String className, String methodName, String[] types, Object[] args)
      throws ClassNotFoundException, IllegalAccessException,
          IllegalArgumentException,
          InvocationTargetException, NoSuchMethodException, SecurityException {
    Class<?> cls = classLoader.loadClass(className);
    Class<?>[] parameterTypes = new Class<?>[types.length];
    for (int i = 0; i < types.length; i++) {
      parameterTypes[i] = classLoader.loadClass(types[i]);
    }
    return cls.getMethod(methodName, parameterTypes).invoke(context, args);
  }

  private Object instantiateDefault(ClassLoader classLoader, String className)
      throws ReflectiveOperationException, SecurityException {
    return instantiate(classLoader, className, ArrayUtils.EMPTY_STRING_ARRAY,
        ArrayUtils.EMPTY_OBJECT_ARRAY);
  }

  private Object instantiate(ClassLoader classLoader, String className,
      String[] types, Object[] args) throws InstantiationException,
          IllegalAccessException, ClassNotFoundException,
          IllegalArgumentException,
          InvocationTargetException, NoSuchMethodException, SecurityException {
    // With no parameter types the public no-argument constructor is used; otherwise the
    // constructor is found from the types, which are loaded by name in the given loader.
    if (0 == types.length) {
      return classLoader.loadClass(className).newInstance();
    }
    Class<?>[] parameterTypes = new Class<?>[types.length];
    for (int i = 0; i < parameterTypes.length; i++) {
      parameterTypes[i] = classLoader.loadClass(types[i]);
    }
    return classLoader.loadClass(className).getConstructor(parameterTypes)
        .newInstance(args);
  }

  public void setContextLoader(ClassLoader contextLoader) {
    this.contextLoader = contextLoader;
  }

  /**
   * Returns only the JSP initializer, so other ServletContainerInitializer implementations on the
   * classpath are not run.
   */
  public static class BootstrapAnnotationConfiguration extends
      AnnotationConfiguration {
    @Override
    public List<ServletContainerInitializer> getNonExcludedInitializers(
        WebAppContext context) throws Exception {
      List<ServletContainerInitializer> initializers = Lists.newArrayList();
      initializers.add(new JettyJasperInitializer());
      return initializers;
    }
  }

  /**
   * Injection happens before initialisation, so the collaborators are present when a bean's init
   * callbacks run; afterwards the bean is returned unchanged.
   */
  private BeanPostProcessor beanPostProcessor = new BeanPostProcessor() {
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
        throws BeansException {
      injectDependencies(bean);
      return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
        throws BeansException {
      return bean;
    }
  };

  /**
   * These checks use the Aware interfaces as loaded by Bootstrap's own loader, so a bean matches
   * only if it implements those same Class objects. Each setter gets the current field value,
   * which is null if its setter was never called.
   */
  private void injectDependencies(Object bean) {
    if (bean instanceof UserAttributeAware) {
      ((UserAttributeAware) bean).setUserAttribute(userAttribute);
    }
    if (bean instanceof AuthenticateUsernamePasswordAware) {
      ((AuthenticateUsernamePasswordAware) bean)
          .setAuthenticateUsernamePassword(authenticateUsernamePassword);
    }
    if(bean instanceof ServiceAuthorizerAware) {
      ((ServiceAuthorizerAware) bean).setServiceAuthorizer(serviceAuthorizer);
    }
  }

  /**
   * The proxy implements the web application's BeanPostProcessor and forwards each call to
   * beanPostProcessor, resolving the method again in Bootstrap's loader so the two copies of the
   * interface can be bridged.
   */
  private void registerBeanPostProcessor(Object context) throws Exception {
    Object processor = Reflection.newProxy(
        contextLoader.loadClass(BeanPostProcessor.class.getName()),
        new CrossClassLoaderInvokeHandler(beanPostProcessor,
            Bootstrap.class.getClassLoader()));
    invokeMethod(contextLoader, context,
        ConfigurableListableBeanFactory.class.getName(),
        "addBeanPostProcessor",
        new String[] { BeanPostProcessor.class.getName() },
        new Object[] { processor });
  }

  public void setServiceAuthorizer(ServiceAuthorizer serviceAuthorizer) {
    this.serviceAuthorizer = serviceAuthorizer;
  }
  
}
