/*
 * Declares the merge method that instrumented TLD caches expose to callers.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import java.util.Map;

public interface TldCacheUpdate {

  public void jrUpdateCache(Object servletContextObject, Map uriTldResourcePathMap, Map tldResourcePathTaglibXmlMap);

}
