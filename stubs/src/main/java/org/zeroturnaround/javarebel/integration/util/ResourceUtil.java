/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

public class ResourceUtil {

  /**
   * An enumeration holding the file's URL alone.
   */
  public static Enumeration<URL> toEnumeration(File file) {
    try {
      return Collections.enumeration(Collections.singletonList(file.toURI().toURL()));
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(file.getPath(), e);
    }
  }
}
