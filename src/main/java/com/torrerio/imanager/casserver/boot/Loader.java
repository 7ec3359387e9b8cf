/*
 * Builds a class loader over the jar files in one directory. Its filtering parent keeps the outer
 * loader's classes but hides anything those jars also contain, so the jar copies win.
 */
package com.torrerio.imanager.casserver.boot;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;

/**
 * 定制的类加载器。
 */
public class Loader extends URLClassLoader {

  private Loader(URL[] urls, FilteringClassLoader parent) {
    super(urls, parent);
  }

  @Override
  public void addURL(URL url) {
    super.addURL(url);
  }

  public static Loader newInstance(File dir, ClassLoader parentCl) {
    URL[] urls = null;
    // The outer loader's URLs are reused for the filtering parent when they can be read; otherwise
    // it gets none.
    if (parentCl instanceof URLClassLoader) {
      urls = ((URLClassLoader) parentCl).getURLs();
    } else {
      urls = new URL[0];
    }
    FilteringClassLoader filteringClassLoader = new FilteringClassLoader(urls,
        parentCl);
    // Only the files directly in dir whose names end in ".jar", in any letter case, are included;
    // the conversion to URLs runs when the list is copied to an array below.
    List<URL> jarUrls = Lists.transform(Arrays.asList(dir.listFiles((java.io.FileFilter)
        FileFilterUtils.suffixFileFilter(".jar", IOCase.INSENSITIVE))),
        new Function<File, URL>() {
          @Override
          public URL apply(File file) {
            return toUrl(file);
          }

          public URL toUrl(File file) {
            try {
              if (null == file) {
                return null;
              }
              return file.toURI().toURL();
            } catch (MalformedURLException e) {
              throw new IllegalStateException(e);
            }
          }
        });
    URL[] jars = jarUrls.toArray(new URL[jarUrls.size()]);
    // With a null parent, the jar loader sees only the jars themselves, so its lookups tell the
    // filtering parent exactly what those jars contain.
    filteringClassLoader.setJarLoader(new URLClassLoader(jars, null));
    return new Loader(jars, filteringClassLoader);
  }

}
