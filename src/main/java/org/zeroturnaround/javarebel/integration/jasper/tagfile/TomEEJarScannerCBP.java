/*
 * Hooks TomEE's jar scanner so that each tldLocationCache call first passes its first two
 * arguments to TomEEHelper.mapUriToJarSources as the cache object and the TLD URL.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Maps the URIs of TLDs passed to <code>tldLocationCache</code> to the rebel.xml sources of their jars.
 */
public class TomEEJarScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("Jasper");

  @Override
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel.integration.jasper.tagfile");

    // A class without tldLocationCache is logged at info level and left unchanged.
    try {
      ctClass.getDeclaredMethod("tldLocationCache").insertBefore(
          TomEEHelper.class.getName() + ".mapUriToJarSources($1, $2);");
    } catch (NotFoundException ignore) {
      log.info("unsupported version of TomEEJarScanner");
    }
  }
}
