/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final Logger DEFAULT = new Logger("default");

  public static Logger getInstance() {
    return DEFAULT;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
