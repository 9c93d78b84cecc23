/*
 * Rewrites a class's loadTagFile method so tag-file lookups inside jars first ask
 * ExplodedTagLibraryUtil, which is chosen per servlet context being compiled. Calls to a Jar's
 * getURL or a JarResource's getEntry are replaced by code that looks up a URL from the jar's
 * location and the requested entry name. When that lookup gives nothing, the original call runs
 * instead.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TagFileProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger("Jasper");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source below use the short names RebelServletContext and URL.
    cp.importPackage(RebelServletContext.class.getName());
    cp.importPackage(ExplodedTagLibraryUtil.class.getName());
    cp.importPackage(URL.class.getName());

    // Throws NotFoundException when the class declares no loadTagFile, so this processor fits only
    // classes that have one.
    CtMethod ctLoadTagFile = ctClass.getDeclaredMethod("loadTagFile");

    ctLoadTagFile.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {

        String methodName = methodCall.getMethodName();
        String className = methodCall.getClassName();

        if (("org.apache.tomcat.util.scan.Jar".equals(className) || "org.apache.tomcat.Jar".equals(className)) && "getURL".equals(methodName)) {
          // The injected code needs a compiler field on the instrumented class. The result is the
          // String form of the found URL. $proceed($$) runs the original getURL with its arguments
          // only when nothing was assigned.
          methodCall.replace("  RebelServletContext sc = (RebelServletContext) compiler.getCompilationContext().getServletContext();"
              + "  URL _url = "
              + ExplodedTagLibraryUtil.class.getName()
              + ".getInstance(sc).getUrl($0.getJarFileURL(), $1);"
              + "  if (_url != null) {"
              + "    $_ = _url.toExternalForm();"
              + "  }"
              + "  if ($_ == null) {"
              + "    $_ = $proceed($$);"
              + "  }");
        } else if ("org.apache.jasper.compiler.JarResource".equals(className) && "getEntry".equals(methodName)) {
          // Here the jar location comes from $0.getUrl() as a string and is parsed into a URL. The
          // result stays a URL object, not its external form.
          methodCall.replace("{  RebelServletContext sc = (RebelServletContext) compiler.getCompilationContext().getServletContext();"
              + "  URL jarFileUrl = new URL($0.getUrl());"
              + "  URL _url = "
              + ExplodedTagLibraryUtil.class.getName()
              + ".getInstance(sc).getUrl(jarFileUrl, $1);"
              + "  if (_url != null) {"
              + "    $_ = _url;"
              + "  }"
              + "  if ($_ == null) {"
              + "    $_ = $proceed($$);"
              + "  }"
              + "}");
        }
      }
    });
  }
}
