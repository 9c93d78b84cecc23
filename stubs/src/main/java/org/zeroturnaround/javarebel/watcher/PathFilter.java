/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel.watcher;

public interface PathFilter {
  boolean accept(String path);
}
