/*
 * Instruments a TLD cache class so it implements TldCacheUpdate and gains a generated
 * jrUpdateCache method that merges new URI and TLD entries into its existing maps. Its
 * getLastModified method is also rewritten so Jar timestamps come from a file located through
 * ExplodedTagLibraryUtil whenever that file exists. The generated method calls getLastModified for
 * each TLD, so the cache entries it builds carry the redirected timestamps.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TldCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The interface is added in the same pass that generates its method, so the class ends up with
    // both the contract and its implementation.
    ctClass.addInterface(cp.get(TldCacheUpdate.class.getName()));

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    cp.importPackage("java.util");
    cp.importPackage("org.apache.tomcat.util.descriptor.tld");
    cp.importPackage("org.apache.jasper.compiler");
    cp.importPackage(URL.class.getName());
    cp.importPackage(File.class.getName());
    cp.importPackage(Math.class.getName());

    instrumentGetLastModified(ctClass);
    generateJrUpdateCache(ctClass);
  }

  private void generateJrUpdateCache(CtClass ctClass) throws CannotCompileException {

    // Javassist's source compiler takes raw types and binary nested names, which is why Map$Entry,
    // TldCache$TaglibXmlCacheEntry and an explicit Iterator appear here. putAll overwrites entries
    // that have duplicate URIs. Each TLD path gets a fresh cache entry, replacing any earlier one,
    // and its two timestamps are elements 0 and 1 of the long array from getLastModified.
    String jrUpdateCache = "public void jrUpdateCache("
        + "Object servletContextObject, "
        + "           Map uriTldResourcePathMap"
        + ", "
        + "           Map tldResourcePathTaglibXmlMap) {"
        + "  RebelServletContext servletContext = (RebelServletContext) servletContextObject;"
        + "  this.uriTldResourcePathMap.putAll(uriTldResourcePathMap);"
        + "  java.util.Iterator iter = tldResourcePathTaglibXmlMap.entrySet().iterator();"
        + "  while(iter.hasNext()) {"
        + "    Map$Entry entry = (Map$Entry) iter.next();"
        + "    TldResourcePath tldResourcePath = (TldResourcePath) entry.getKey();"
        + "    long lastModified[] = getLastModified(tldResourcePath);"
        + "    TldCache$TaglibXmlCacheEntry cacheEntry = new TldCache$TaglibXmlCacheEntry("
        + "            (TaglibXml) entry.getValue(), lastModified[0], lastModified[1]"
        + "    );"
        + "    this.tldResourcePathTaglibXmlMap.put(tldResourcePath, cacheEntry);"
        + "  }"
        + "}";

    CtMethod ctJrUpdateCache = CtNewMethod.make(jrUpdateCache, ctClass);
    ctClass.addMethod(ctJrUpdateCache);
  }

  private void instrumentGetLastModified(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Throws NotFoundException when the class has no getLastModified method.
    CtMethod ctGetLastModified = ctClass.getDeclaredMethod("getLastModified");

    ctGetLastModified.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (("org.apache.tomcat.util.scan.Jar".equals(m.getClassName()) || "org.apache.tomcat.Jar".equals(m.getClassName())) && "getLastModified".equals(m.getMethodName())) {
          // Reads the context from the class's servletContext field. When the utility returns a
          // URL for the jar and entry and the file it points to exists, that file's lastModified
          // replaces the jar's value; otherwise the original call runs.
          m.replace("RebelServletContext sc = (RebelServletContext) this.servletContext;" +
              "URL _url = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(sc).getUrl($0.getJarFileURL(), $1);" +
              "if (_url != null) {" +
              "  File file = ResourceUtils.getFile(_url);" +
              "  if (file.exists()){" +
              "    $_ = file.lastModified();" +
              "  }" +
              "  else{" +
              "    $_ = $proceed($$);" +
              "  }" +
              "}" +
              "else {" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
  }

}
