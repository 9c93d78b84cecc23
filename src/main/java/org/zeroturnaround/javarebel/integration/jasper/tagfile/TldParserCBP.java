/*
 * Gives a TLD parser class a slot for the servlet context and makes its parse method read TLD
 * entries from exploded sources when they are available. generateContextCache adds a field with a
 * getter and setter behind RebelServletContextHolder. The constructor hook added by
 * TldLocationsCacheCBP calls the setter, and the code that redirectOpenStreamCall injects into
 * parse reads the getter.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TldParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The imports let the injected source use short names. The class must declare parse, otherwise
   * getDeclaredMethod throws and processing fails.
   */
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.jasper.tagfile");
    cp.importPackage("org.apache.jasper.xmlparser");

    // Javassist's importPackage also accepts a single fully qualified class name, which makes just
    // that class resolvable.
    cp.importPackage(RebelServletContextHolder.class.getName());
    cp.importPackage(RebelServletContext.class.getName());
    cp.importPackage(ExplodedTagLibraryUtil.class.getName());

    generateContextCache(cp, ctClass);
    // The context slot is added first, because the code injected into parse calls
    // getRebelServletContext through the holder cast.
    redirectOpenStreamCall(ctClass.getDeclaredMethod("parse"));
  }

  /**
   * Adds a servlet context field with accessors so the parser can read from an exploded Tag Library.
   */
  private static void generateContextCache(ClassPool cp, CtClass ctClass) throws
          NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(RebelServletContextHolder.class.getName()));

    // The field stays null until setRebelServletContext is called, and while it is null every
    // openStream call goes down the original path.
    ctClass.addField(CtField.make("private RebelServletContext jrRebelServletContext;", ctClass));

    ctClass
            .addMethod(CtNewMethod
                    .make("public RebelServletContext getRebelServletContext() {" +
                            "  return this.jrRebelServletContext;" +
                            "}", ctClass));

    ctClass
            .addMethod(CtNewMethod
                    .make("public void setRebelServletContext(RebelServletContext context) {" +
                            "  this.jrRebelServletContext = context;" +
                            "}", ctClass));
  }

  /**
   * Redirect <code>TldResourcePath.openStream()</code> to<br />
   * <code>ExplodedTagLibraryUtil.getInputStream()</code>
   */
  private void redirectOpenStreamCall(CtMethod ctParseTldResourcePath) throws CannotCompileException {
    // Each openStream call on a TldResourcePath inside parse tries ExplodedTagLibraryUtil first. A
    // null context or a null entry name, as for a TLD that is not inside a jar, uses the original
    // call, and a null stream from the util falls back to the original call as well.
    ctParseTldResourcePath.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        final String methodName = m.getMethodName();
        if ("openStream".equals(methodName) && "org.apache.tomcat.util.descriptor.tld.TldResourcePath".equals(m.getClassName())) {
          m.replace("{" +
                  "  URL url = $0.getUrl();" +
                  "  String entryName = $0.getEntryName();" +
                  "  RebelServletContext context = ((RebelServletContextHolder)this).getRebelServletContext();" +
                  "  ExplodedTagLibraryUtil eu =  context != null ? ExplodedTagLibraryUtil.getInstance(context) : null;" +
                  "  if (eu != null && entryName != null) {" +
                  "    $_ = eu.getInputStream(url, entryName );" +
                  "  }" +
                  "  else {" +
                  "    $_ = $proceed($$);" +
                  "  }" +
                  "  if ($_ == null){" +
                  "    $_ = $proceed($$);" +
                  "  }" +
                  "}");
        }
      }
    });
  }
}
