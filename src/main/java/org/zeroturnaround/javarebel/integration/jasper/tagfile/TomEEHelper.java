/*
 * Registers a TLD's URI against the rebel.xml source directories of the jar that holds it, and is
 * called from code injected into a TomEE jar scanner. mapUriToJarSources resolves the jar file
 * behind the TLD URL and reads the TLD's uri element with Jasper's ParserUtils. It takes the
 * context from the cache object when that object implements JrTldLocationsCache. Any failure is
 * logged as a warning and swallowed, so the scanner carries on.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.jasper.xmlparser.ParserUtils;
import org.apache.jasper.xmlparser.TreeNode;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class TomEEHelper {

  private static final Logger log = LoggerFactory.getLogger("Jasper");

  public static void mapUriToJarSources(Object cache, URL tld) {
    try {
      File jarOfTld = ResourceUtils.getFile(ResourceUtils.extractJarFileURL(tld));
      if (!jarOfTld.isFile()) { // cannot detect
        return;
      }
      String uri = readUri(tld);
      RebelServletContext context = getContext(cache);
      // Nothing is registered without both a URI and a context.
      if (uri != null && context != null) {
        registerTldLocation(context, jarOfTld, uri);
      }
    } catch (Throwable e) {
      log.warn("error mapping jar to sources: " + tld, e);
    }
  }

  /**
   * For each source directory, registers the URI against that directory and also against the jar's
   * absolute path; no sources means no registration.
   */
  private static void registerTldLocation(RebelServletContext sc, File jarFile, String uri) {
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jarFile);
    if (sources != null) {
      for (int i = 0; i < sources.length; i++) {
        final RebelSource source = sources[i];
        File sourceDir = source.getDir();
        ExplodedTagLibraryUtil.getInstance(sc).register(uri, sourceDir);
        ExplodedTagLibraryUtil.getInstance(sc).register(uri, jarFile.getAbsolutePath()); // also register the path of the JAR itself
        log.info("remapped taglib " + uri + " in " + jarFile + " to " + sourceDir);
      }
    }
  }

  /**
   * Reads the TLD with URL caching turned off and returns the body of its uri child, or null when
   * there is none; the stream is closed in finally, and exceptions go to the caller, which logs
   * them.
   */
  private static String readUri(URL tldUrl) throws Exception {
    InputStream is = null;
    try {
      URLConnection connection = tldUrl.openConnection();
      connection.setUseCaches(false);
      is = connection.getInputStream();
      TreeNode tld = getParser().parseXMLDocument(tldUrl.toString(),
              is);
      TreeNode uriNode = tld.findChild("uri");
      if (uriNode != null) {
        return uriNode.getBody();
      }
      return null;
    } finally {
      if (is != null)
        is.close();
    }
  }

  /**
   * Tries the no-argument ParserUtils constructor, then the one taking a boolean with false, and
   * throws only when neither can be used.
   */
  private static ParserUtils getParser() {
    try {
      return ParserUtils.class.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
    }
    try {
      return ParserUtils.class.getDeclaredConstructor(boolean.class).newInstance(Boolean.FALSE);
    } catch (Exception e) {
    }
    throw new RuntimeException("ParserUtils version not supported");
  }

  /**
   * Any other cache type gives null, which makes mapUriToJarSources skip the registration.
   */
  private static RebelServletContext getContext(Object cacheObject) {
    if (cacheObject instanceof JrTldLocationsCache) {
      return ((JrTldLocationsCache)cacheObject).getRebelServletContext();
    }
    return null;
  }
}
