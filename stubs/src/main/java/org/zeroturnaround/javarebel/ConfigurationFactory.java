/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/**
 * The configuration is read from the JVM's system properties; the stand-in serves it itself.
 */
public class ConfigurationFactory {
  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public boolean getBoolean(String name) {
    return Boolean.getBoolean(name);
  }
}
