/*
 * Parent loader for Loader that hides every class and resource found in the jar loader or in an
 * excluded package, so Loader must supply them from its own jars. setJarLoader must be called
 * before any lookup, because every lookup goes through jarLoader.
 */
package com.torrerio.imanager.casserver.boot;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 类过滤加载器
 */
class FilteringClassLoader extends URLClassLoader {

  private String[] excludedPackages =
      { "com.torrerio.imanager.casserver.adaptor" };

  private URLClassLoader jarLoader;

  public FilteringClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve)
      throws ClassNotFoundException {
    if (isExcluded(name)) {
      // Returning null here makes the child Loader fall back to its own findClass over the jars,
      // instead of getting a class from this loader's parent.
      return null;
    } else {
      return super.loadClass(name, resolve);
    }
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    // Nothing is ever defined from this loader's own URLs, so any class it does return comes from
    // its parent.
    throw new ClassNotFoundException(name);
  }

  @Override
  public URL getResource(String name) {
    // A resource present in the jars is hidden here, so the child Loader serves it from its own
    // URLs.
    return null != jarLoader.findResource(name) ? null : super.getResource(name);
  }

  @Override
  public Enumeration<URL> getResources(String name) throws IOException {
    return null != jarLoader.findResource(name) ? Collections.<URL>emptyEnumeration() : super.getResources(name);
  }

  private boolean isExcluded(String name) {
    for (String pkg : excludedPackages) {
      if (StringUtils.startsWith(name, pkg)) {
        return true;
      }
    }
    // For example, a.b.C becomes a/b/C.class, the path the jar loader looks up.
    String resourceName = StringUtils.replace(name, ".", "/") + ".class";
    if (null != jarLoader.findResource(resourceName)) {
      return true;
    }
    return false;
  }

  public void setExcludedPackages(String[] excludedPackages) {
    this.excludedPackages = ArrayUtils.clone(excludedPackages);
  }

  void setJarLoader(URLClassLoader jarLoader) {
    this.jarLoader = jarLoader;
  }

}
