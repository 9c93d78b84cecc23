/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Records resource listeners and prints each request; the host's change notification is not
 * rebuilt.
 */
public class ServletListenerIntegration {
  private final List<Object[]> listeners = new ArrayList<Object[]>();

  public synchronized void addResourceListener(RebelServletContext sc, String path, ResourceEventListener listener) {
    listeners.add(new Object[] { sc, path, listener });
    Integration.print("addResourceListener " + path + " -> " + listener);
  }
}
