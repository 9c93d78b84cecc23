/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.WeakHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The agent (Premain-Class): starts the plug-ins found through ServiceLoader and applies their
 * processors to classes as they load, where the plug-in's checkDependencies accepts the loader.
 */
public class Agent implements ClassFileTransformer {
  private final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();
  private final Map<ClassLoader, Map<Plugin, Boolean>> active = new WeakHashMap<ClassLoader, Map<Plugin, Boolean>>();

  public static void premain(String args, Instrumentation inst) {
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("org.apache.catalina.core.ApplicationContextFacade", new ServletContextSupport());
    for (Plugin plugin : ServiceLoader.load(Plugin.class)) {
      integration.registering = plugin;
      plugin.preinit();
      Integration.print("started plugin " + plugin.getId() + ": " + plugin.getDescription());
    }
    integration.registering = null;
    inst.addTransformer(new Agent());
  }

  /**
   * The host's container support: the servlet context Tomcat hands to Jasper becomes a
   * RebelServletContext.
   */
  static class ServletContextSupport extends JavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
    }
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytecode) {
    if (internalName == null || busy.get() != null) {
      return null;
    }
    String className = internalName.replace('/', '.');
    List<Integration.Registration> registrations = IntegrationFactory.getInstance().getProcessors(className);
    if (registrations.isEmpty()) {
      return null;
    }
    busy.set(Boolean.TRUE);
    try {
      byte[] result = bytecode;
      for (Integration.Registration registration : registrations) {
        if (registration.plugin != null && !isActive(registration.plugin, loader)) {
          continue;
        }
        String processor = registration.processor.getClass().getName();
        try {
          result = registration.processor.process(loader, className, result);
          Integration.print("patched " + className + " with " + processor);
        } catch (Throwable t) {
          Integration.print("error patching " + className + " with " + processor + ": " + t);
          t.printStackTrace(System.out);
          return null;
        }
      }
      return result == bytecode ? null : result;
    } finally {
      busy.remove();
    }
  }

  /**
   * Asks the plug-in once per loader, with a source that reads the loader's .class resources.
   */
  private synchronized boolean isActive(Plugin plugin, final ClassLoader loader) {
    if (loader == null) {
      return false;
    }
    Map<Plugin, Boolean> answers = active.get(loader);
    if (answers == null) {
      active.put(loader, answers = new HashMap<Plugin, Boolean>());
    }
    Boolean answer = answers.get(plugin);
    if (answer == null) {
      answer = Boolean.valueOf(plugin.checkDependencies(loader, new ClassResourceSource() {
        public URL getClassResource(String name) {
          return loader.getResource(name.replace('.', '/') + ".class");
        }
      }));
      answers.put(plugin, answer);
    }
    return answer.booleanValue();
  }
}
