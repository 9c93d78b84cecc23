/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel.watcher;

public interface Watcher {
  /**
   * True when what is watched changed since the last ask.
   */
  boolean hasChanged();
}
