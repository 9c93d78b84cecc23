/*
 * Wraps a Jasper servlet's serviceJspFile: the original body is copied to _serviceJspFile and the
 * original is replaced by a wrapper that calls the copy. When the TldCache class exists, the
 * wrapper first rescans tag library descriptors whenever ExplodedTagLibraryUtil reports them
 * outdated and pushes the results into the cache. If the call throws JspRemovedError it is called
 * once more. A class without serviceJspFile is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.ExplodedTagLibraryUtil;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.RebelServletContextHolder;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TldCacheUpdate;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/*
 * Overrides serviceJspFile() to refresh the tld cache before the jsp service is called,
 * so that @taglib URI's from jar files on the file system can be reloaded.
 */
public class JspServletCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod origMethod = ctClass.getDeclaredMethod("serviceJspFile");
      // The copy must be added before setBody, because the new body calls _serviceJspFile and is
      // compiled against the class.
      CtMethod copyMethod = CtNewMethod.copy(origMethod, "_serviceJspFile", ctClass, null);
      ctClass.addMethod(copyMethod);

      // Stays empty when TldCache is missing, leaving the wrapper with only the call and its
      // retry.
      String doRescanAndCatch = "";
      if (doesTldCacheExist(cp)) {
        // import class
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.apache.jasper.servlet.TldScanner");
        cp.importPackage("org.apache.jasper.compiler.TldCache");
        cp.importPackage("org.apache.jasper.Constants");
        cp.importPackage("java.io.IOException");
        cp.importPackage("org.xml.sax.SAXException");
        cp.importPackage(TldCacheUpdate.class.getName());
        cp.importPackage(RebelServletContextHolder.class.getName());
        cp.importPackage(ExplodedTagLibraryUtil.class.getName());
        // The rescan snippet names ServletException without a package, so it relies on the
        // packages imported for the signature of service.
        JavassistUtil.importSignatureUsedPackage(cp, ctClass.getDeclaredMethod("service"));

        // XML validation comes from its init parameter, and blocking of external entities defaults
        // to true when its parameter is absent, so only an explicit "false" turns it off. The
        // scanner's maps are handed to the cache through the TldCacheUpdate cast. Any Exception,
        // including the ServletException that wraps an IO or SAX failure, is logged, and the
        // request goes on with the old cache.
        doRescanAndCatch = "try {" +
                "  if (ExplodedTagLibraryUtil.getInstance(this.context).isOutdated()) {" +
                "    TldCache cache = TldCache.getInstance(this.context);" +
                "    boolean validate = Boolean.parseBoolean(" +
                "        this.context.getInitParameter(Constants.XML_VALIDATION_TLD_INIT_PARAM));" +
                "    String blockExternalString = this.context.getInitParameter(Constants.XML_BLOCK_EXTERNAL_INIT_PARAM);" +
                "    boolean blockExternal;" +
                "    if (blockExternalString == null) {" +
                "      blockExternal = true;" +
                "    } else {" +
                "      blockExternal = Boolean.parseBoolean(blockExternalString);" +
                "    }" +
                "    " +
                "    TldScanner scanner = new TldScanner(this.context, true, validate, blockExternal);" +
                "    try {" +
                "      scanner.scan();" +
                "    }" +
                "    catch (IOException e) {" +
                "      throw new ServletException(e);" +
                "    }" +
                "    catch (SAXException e) {" +
                "      throw new ServletException(e);" +
                "    }" +
                "    " +
                "    ((TldCacheUpdate)cache).jrUpdateCache(" +
                "        this.context," +
                "        scanner.getUriTldResourcePathMap()," +
                "        scanner.getTldResourcePathTaglibXmlMap());" +
                "  }" +
                "} catch (Exception e) {" +
                "  LoggerFactory.getLogger(\"Jasper\").error(\"Failure when rescanning TLDs: \", e);" +
                "}";
      }
      // The retry covers a single JspRemovedError; if the second call throws it too, it
      // propagates.
      origMethod.setBody("{" +
              "  try {" +
              doRescanAndCatch +
              "    _serviceJspFile($$);" +
              "  }" +
              "  catch (" + JspRemovedError.class.getName() + " e) {" +
              "    _serviceJspFile($$);" +
              "  }" +
              "}");

    } catch (NotFoundException e) {
      // No serviceJspFile method, nothing to patch
    }
  }

  private boolean doesTldCacheExist(ClassPool cp) {
    return JavassistUtil.hasClass(cp, "org.apache.jasper.compiler.TldCache");
  }

  /**
   * The cache key is whether TldCache exists, since that decides whether the rescan code is
   * inserted.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{"org.apache.jasper.compiler.TldCache"});
  }
}
