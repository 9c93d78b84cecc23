/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The agent's integration: records processors by class name and the class loaders the plug-in
 * registers, printing a line for each. Class reloading itself is not rebuilt.
 */
public class Integration {

  /**
   * A processor and the plug-in that registered it (null for the agent's own).
   */
  static class Registration {
    final Plugin plugin;
    final ClassBytecodeProcessor processor;

    Registration(Plugin plugin, ClassBytecodeProcessor processor) {
      this.plugin = plugin;
      this.processor = processor;
    }
  }

  /** The plug-in whose preinit is running. */
  Plugin registering;
  private final Map<String, List<Registration>> processors = new HashMap<String, List<Registration>>();
  private final Map<ClassLoader, ClassResourceSource> registered = Collections.synchronizedMap(new WeakHashMap<ClassLoader, ClassResourceSource>());
  private final Map<ClassLoader, String> disabled = Collections.synchronizedMap(new WeakHashMap<ClassLoader, String>());

  static void print(String line) {
    System.out.println("[host] " + line);
  }

  private static String name(ClassLoader cl) {
    return cl.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(cl));
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (int i = 0; i < classNames.length; i++) {
      addIntegrationProcessor(classNames[i], processor);
    }
  }

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(className, processor);
  }

  public synchronized void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    List<Registration> list = processors.get(className);
    if (list == null) {
      processors.put(className, list = new ArrayList<Registration>());
    }
    list.add(new Registration(registering, processor));
  }

  synchronized List<Registration> getProcessors(String className) {
    List<Registration> list = processors.get(className);
    return list == null ? Collections.<Registration>emptyList() : new ArrayList<Registration>(list);
  }

  public void registerClassLoader(ClassLoader cl, ClassResourceSource crs) {
    registered.put(cl, crs);
    print("registerClassLoader " + name(cl));
  }

  public void unregisterClassLoader(ClassLoader cl) {
    registered.remove(cl);
    print("unregisterClassLoader " + name(cl));
  }

  public void disablePlugins(ClassLoader cl) {
    disable(cl, "plugins");
  }

  public void disableReloadDetection(ClassLoader cl) {
    disable(cl, "reload detection");
  }

  private void disable(ClassLoader cl, String what) {
    synchronized (disabled) {
      String before = disabled.get(cl);
      disabled.put(cl, before == null ? what : before + ", " + what);
    }
    print("disabled " + what + " for " + name(cl));
  }

  /**
   * The class-path directories of every rebel.xml the loader can see.
   */
  public RebelSource[] getRebelSources(ClassLoader cl) {
    List<RebelSource> result = new ArrayList<RebelSource>();
    try {
      for (Enumeration<URL> e = cl.getResources("rebel.xml"); e.hasMoreElements();) {
        RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(e.nextElement());
        if (sources != null) {
          Collections.addAll(result, sources);
        }
      }
    } catch (IOException e) {
      print("cannot list rebel.xml of " + name(cl) + ": " + e);
    }
    return result.toArray(new RebelSource[result.size()]);
  }

  public URL[] getRebelURLs(ClassLoader cl) throws MalformedURLException {
    RebelSource[] sources = getRebelSources(cl);
    URL[] urls = new URL[sources.length];
    for (int i = 0; i < sources.length; i++) {
      urls[i] = sources[i].getDir().toURI().toURL();
    }
    return urls;
  }

  /**
   * The host's class reloading is not rebuilt: the loader finds the class itself.
   */
  public Class<?> findReloadableClass(ClassLoader cl, String name) {
    return null;
  }

  /**
   * The host's class reloading is not rebuilt: the loader defines the class itself.
   */
  public Class<?> defineReloadableClass(ClassLoader cl, String name, byte[] bytecode, ProtectionDomain pd) {
    return null;
  }
}
