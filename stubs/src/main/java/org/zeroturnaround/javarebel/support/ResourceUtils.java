/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtils {

  /**
   * The file of a file: URL, or the jar file of a jar:file:...!/ URL; null for other URLs.
   */
  public static File getFile(URL url) {
    url = extractJarFileURL(url);
    if (!isFileURL(url)) {
      return null;
    }
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      return new File(url.getPath());
    }
  }

  /**
   * jar:file:/a/t.jar!/META-INF/x.tld gives file:/a/t.jar; any other URL is returned as it is.
   */
  public static URL extractJarFileURL(URL url) {
    if (!"jar".equals(url.getProtocol())) {
      return url;
    }
    String spec = url.getFile();
    int separator = spec.indexOf("!/");
    try {
      return new URL(separator == -1 ? spec : spec.substring(0, separator));
    } catch (MalformedURLException e) {
      return url;
    }
  }

  public static boolean isFileURL(URL url) {
    return "file".equals(url.getProtocol());
  }
}
