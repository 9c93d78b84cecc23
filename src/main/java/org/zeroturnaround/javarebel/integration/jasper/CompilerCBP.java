/*
 * Rewrites a Jasper compiler class with Javassist so that compiling a JSP is logged and so that a
 * JSP whose resource has gone away is noticed. The code prepended to isOutDated(boolean) asks the
 * compilation context for the JSP's URL. On null it bumps the removed count, deletes the generated
 * files and drops the servlet wrapper from the runtime context, which it reaches through the
 * JspCompilationContextExtra interface that JspCompilationContextCBP adds. It then throws
 * JspRemovedException, which the servlet patch from JspServletCBP catches to serve the request
 * again.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompilerCBP extends JavassistClassBytecodeProcessor {
  @SuppressWarnings("unused")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws CannotCompileException {
    try {
      cp.importPackage("java.io");
      cp.importPackage("java.net");
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.jasper");

      // The compile() signature differs between Jasper versions
      CtMethod compileMethod = null;
      // A NotFoundException is swallowed so that a null result means the overload is absent; the
      // two-argument form is tried first and the one-argument form only if that fails.
      try { compileMethod = ctClass.getDeclaredMethod("compile", cp.get(new String[] { "boolean", "boolean" })); } catch (NotFoundException nfe) {}
      if (compileMethod == null) {
        try { compileMethod = ctClass.getDeclaredMethod("compile", cp.get(new String[] { "boolean" })); } catch (NotFoundException nfe) {}
      }

      if (compileMethod != null) {
        compileMethod.insertBefore(
                             "LoggerFactory.getInstance().log(\"JRebel-Jasper: Starting to compile JSP '\" + ctxt.getJspFile() + \"'\");");
        compileMethod.insertAfter(
                             "LoggerFactory.getInstance().log(\"JRebel-Jasper: Finished compiling JSP '\" + ctxt.getJspFile() + \"'\");");
      }

      // If isOutDated(boolean) is missing, NotFoundException jumps to the outer catch, and any
      // compile logging already inserted stays in place.
      CtMethod outdatedMethod = ctClass.getDeclaredMethod("isOutDated", cp.get(new String[] { "boolean" }));
      // The snippet is compiled against the packages imported above, so those imports must come
      // first. The cast to JspCompilationContextExtra fails unless the context class was also
      // patched; the catch then logs it and jspRemoved stays false, so nothing is thrown. The
      // throw sits outside the try so that catch(Throwable) cannot swallow it.
      outdatedMethod.insertBefore(
  "{" +
  "  String jsp = null;" +
  "  boolean jspRemoved = false;" +
  "  try {" +
  "    Logger log = LoggerFactory.getInstance();" +
  "    jsp = ctxt.getJspFile();" +
  "    URL jspUrl = ctxt.getResource(jsp);" +
  "    if (log.isEnabled())" +
  "      log.log(\"JRebel-Jasper: Checking JSP URL '\" + jspUrl + \"' ('\" + jsp + \"')\");" +
  "    if (jspUrl == null) {" +
  "      ctxt.incrementRemoved();" +
  "      removeGeneratedFiles();" +
  "      JspCompilationContextExtra extra = (JspCompilationContextExtra) ctxt;" +
  "      org.apache.jasper.compiler.JspRuntimeContext rctxt =" +
  "        (org.apache.jasper.compiler.JspRuntimeContext) extra.__getRuntimeContext();" +
  "      if (rctxt != null)" +
  "        rctxt.removeWrapper(jsp);" +
  "      jspRemoved = true;" +
  "      if (log.isEnabled())" +
  "        log.log(\"JRebel-Jasper: Detected removed JSP '\" + jsp + \"'\");" +
  "    }" +
  "  } catch (Throwable t) {" +
  "    LoggerFactory.getInstance().error(t);" +
  "  }" +
  "  if (jspRemoved) {" +
  "    throw new " + JspRemovedException.class.getName() + "(jsp);" +
  "  }" +
  "}"
  );
    } catch (NotFoundException nfe) {
    }
  }
}
