/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.generic;

import java.net.URL;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.ClassResourceSource;

/**
 * The loader's own .class resource: a URLClassLoader's from its own URLs, another's through
 * getResource.
 */
public class RestrictedClassResourceSource implements ClassResourceSource {
  private final ClassLoader loader;

  public RestrictedClassResourceSource(ClassLoader loader) {
    this.loader = loader;
  }

  public URL getClassResource(String className) {
    String name = className.replace('.', '/') + ".class";
    return loader instanceof URLClassLoader ? ((URLClassLoader) loader).findResource(name) : loader.getResource(name);
  }
}
