/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * A class-path directory named by a rebel.xml.
 */
public class RebelSource {
  private final File dir;

  public RebelSource(File dir) {
    this.dir = dir;
  }

  public File getDir() {
    return dir;
  }

  /**
   * The stand-in reads no include or exclude filters, so every path is accepted.
   */
  public boolean acceptPath(String path) {
    return true;
  }

  public String toString() {
    return dir.getPath();
  }
}
