/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/**
 * Class reloading is the host's and is not rebuilt: a request is recorded and printed.
 */
public class ReloaderFactory {
  private static final ReloaderFactory INSTANCE = new ReloaderFactory();
  private int reloadRequests;

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void triggerClassReload() {
    reloadRequests++;
    Integration.print("triggerClassReload #" + reloadRequests);
  }
}
