/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ResourceEventListener;

public class WeakUtil {

  /**
   * A listener that holds the given one weakly, so registering it keeps nothing alive.
   */
  public static ResourceEventListener weak(ResourceEventListener listener) {
    return new WeakListener(listener);
  }

  private static class WeakListener implements ResourceEventListener {
    private final WeakReference<ResourceEventListener> listener;

    WeakListener(ResourceEventListener listener) {
      this.listener = new WeakReference<ResourceEventListener>(listener);
    }

    public String toString() {
      return "weak(" + listener.get() + ")";
    }
  }
}
