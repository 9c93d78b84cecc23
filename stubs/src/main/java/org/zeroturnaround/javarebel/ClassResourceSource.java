/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * Finds the .class resource of a class by its name, or null.
 */
public interface ClassResourceSource {
  URL getClassResource(String className);
}
