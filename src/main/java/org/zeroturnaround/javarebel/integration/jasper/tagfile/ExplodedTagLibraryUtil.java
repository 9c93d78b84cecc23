/*
 * Maps tag library JARs to exploded directories, keeping one set of maps per servlet context, so
 * TLD and tag file entries can be read from a directory instead of the JAR. Registration comes in
 * two halves: register with a JAR path or JarFile, or registerURL, records which URI a JAR
 * provides, and register with a directory records which directory serves a URI. Lookups by
 * JarFile, URL or URI resolve through those maps to a directory, then open or locate the entry
 * file there, and return null when any step fails. Handing out a URL starts a .tld watcher on its
 * directory, which isOutdated polls.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class ExplodedTagLibraryUtil {

  private final static Logger log = LoggerFactory.getLogger("Jasper");

  /**
   * Keeps one instance per servlet context object. The weak keys let an entry go once its context
   * is no longer referenced, and getInstance's lock guards this unsynchronized map.
   */
  private static final Map<Object, ExplodedTagLibraryUtil> instances = new WeakHashMap<Object, ExplodedTagLibraryUtil>();
  /**
   * Keyed by JAR file path as produced by getKey; a later registration for the same path replaces
   * the URI.
   */
  private final Map<String, String> jarFileToUri = Collections.synchronizedMap(new HashMap<String, String>());
  private final Map<String, File> uriToDirectory = Collections.synchronizedMap(new HashMap<String, File>());
  private final Map<File, Watcher> directoryTLDWatchers = Collections.synchronizedMap(new HashMap<File, Watcher>());

  /**
   * Marks the dependants that TagFileLoaderVisitorCBP adds to pageInfo for files served from
   * registered directories.
   */
  public static final String JR_URL_PREFIX = "jr:";

  private static final PathFilter PATH_FILTER_IS_TLD = new PathFilter() {
    public boolean accept(String path) {
      return path.endsWith(".tld");
    }
  };

  /**
   * A null argument, or any other type, fails the instanceof check and throws
   * IllegalArgumentException.
   */
  public synchronized static ExplodedTagLibraryUtil getInstance(Object sc) {
    if (!(sc instanceof RebelServletContext)) {
      throw new IllegalArgumentException("should be RebelServletContext");
    }

    ExplodedTagLibraryUtil instance = instances.get(sc);
    if (instance == null) {
      instance = new ExplodedTagLibraryUtil();
      instances.put(sc, instance);
    }

    return instance;
  }

  /**
   * Asks one combined watcher over every directory watcher that getUrl has created so far whether
   * any of them reports a change.
   */
  public boolean isOutdated() {
    return MultiWatcher.make(directoryTLDWatchers.values()).hasChanged();
  }

  /**
   * Only the first call for a directory creates a watcher, and that watcher looks at .tld paths
   * only.
   */
  private void registerDirectoryWatcher(File dir) {
    if (!directoryTLDWatchers.containsKey(dir)) {
      directoryTLDWatchers.put(dir, DirWatcher.make(dir, PATH_FILTER_IS_TLD));
    }
  }

  public void register(String uri, JarFile jarFile) {
    if (uri == null || jarFile == null)
      return;

    register(uri, getKey(jarFile));
  }

  /**
   * Only locations whose local file path ends in .jar are recorded. Other locations are logged at
   * info, and a malformed URL is logged as an error, so neither changes the mapping.
   */
  public void registerURL(String uri, String jarFileLocation) {
    try {
      URL url = new URL(jarFileLocation);
      File file = ResourceUtils.getFile(url);
      String path = file.getPath();
      if (path.endsWith(".jar")) {
        register(uri, path);
      } else {
        log.info("Tag library '{}' location '{}' is not a JAR", uri, jarFileLocation);
      }
    } catch (MalformedURLException e) {
      log.error("Tag library '{}' location '{}' is not a valid URL", new Object[] { uri, jarFileLocation, e });
    }
  }

  public void register(String uri, String jarFilePath) {
    if (uri == null || jarFilePath == null)
      return;

    // Logs whether the URI already has a registered directory, in which case reads of this JAR
    // will be answered from that directory.
    if (log.isEnabled()) {
      File dir = uriToDirectory.get(uri);
      if (dir != null)
        log.info("Original tag library '{}' location '{}' replaced with '{}'.", new Object[] { uri, jarFilePath, dir });
      else
        log.info("Original tag library '{}' found at '{}'.", uri, jarFilePath);
    }
    jarFileToUri.put(jarFilePath, uri);
  }

  public void register(String uri, File directory) {
    if (uri == null || directory == null)
      return;

    uriToDirectory.put(uri, directory);
  }

  public boolean hasJarURI(String uri) {
    return jarFileToUri.containsValue(uri);
  }

  /**
   * Resolves in two steps, JAR path to URI and URI to directory. Example: after register("urn:t",
   * "/lib/t.jar") and register("urn:t", new File("/work/t")), the key "/lib/t.jar" yields /work/t.
   * An unknown path gives a null URI and so null, since null URIs are never stored.
   */
  public File getDirectory(String jarKey) {
    String uri = jarFileToUri.get(jarKey);
    return uriToDirectory.get(uri);
  }

  public File getDirectory(JarFile jarFile) {
    if (jarFile == null)
      return null;
    return getDirectory(getKey(jarFile));
  }

  public InputStream getInputStream(JarFile jarFile, ZipEntry entry) {
    if (entry == null)
      return null;
    return getInputStream(jarFile, entry.getName());
  }

  public InputStream getInputStream(JarFile jarFile, String entry) {
    File dir = getDirectory(jarFile);
    return getInputStream(dir, entry);
  }

  /**
   * Returns null when no directory is registered or the entry cannot be opened as a file, which
   * callers take as the signal to use the JAR. A returned stream is buffered, and the caller must
   * close it.
   */
  private InputStream getInputStream(File dir, String entry) {
    if (dir == null)
      return null;
    File file = new File(dir, entry);

    InputStream result = null;
    try {
      result = new BufferedInputStream(new FileInputStream(file));
    } catch (FileNotFoundException ignore) {
    }
    return result;
  }

  public File getDirectory(URL jarUrl) {
    if (jarUrl == null)
      return null;
    return getDirectory(getKey(jarUrl));
  }

  public InputStream getInputStream(URL jarUrl, String entry) {
    File dir = getDirectory(jarUrl);
    return getInputStream(dir, entry);
  }

  public URL getUrl(URL url, String entry) {
    File file = getDirectory(url);

    if (file == null)
      return null;
    return getUrl(file, entry);
  }

  public URL getUrl(String uri, String entry) {
    return getUrl(uriToDirectory.get(uri), entry);
  }

  public URL getUrl(JarFile jarFile, String entry) {
    return getUrl(getDirectory(jarFile), entry);
  }

  /**
   * Returns null when no directory is registered or the entry file does not exist there. The
   * directory gets a .tld watcher before the URL is built, so isOutdated covers every directory a
   * URL was handed out from.
   */
  private URL getUrl(File dir, String entry) {
    if (dir == null)
      return null;
    File file = new File(dir, entry);
    if (!file.exists())
      return null;
    try {
      registerDirectoryWatcher(dir);
      return file.toURI().toURL();
    } catch (MalformedURLException e) {
      return null;
    }
  }

  /**
   * Both keys are file paths, so a JarFile and a URL for the same JAR hit the same entry only if
   * the paths are equal. A URL with no local file gives a null key, which finds no directory.
   */
  private String getKey(JarFile jarFile) {
    return jarFile.getName();
  }

  private String getKey(URL jarUrl) {
    File file = ResourceUtils.getFile(jarUrl);
    return file == null ? null : file.getPath();
  }
}
