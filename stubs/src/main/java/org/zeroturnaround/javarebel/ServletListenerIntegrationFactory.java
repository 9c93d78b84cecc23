/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

public class ServletListenerIntegrationFactory {
  private static final ServletListenerIntegration INSTANCE = new ServletListenerIntegration();

  public static ServletListenerIntegration getInstance() {
    return INSTANCE;
  }
}
