/*
 * Patches Jasper's compilation context in two ways. It adds the JspCompilationContextExtra
 * interface, whose __getRuntimeContext returns the rctxt field for CompilerCBP's isOutDated code.
 * It also makes a JSP whose URL uses the "jndi" protocol resolve to its file on disk: the
 * constructors record the file, its path and its URL, and getResource, getResourceAsStream and
 * getRealPath return these for the context's own jspUri. Errors in the resource part are only
 * logged, so the interface is still added.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JspCompilationContextCBP
  extends JavassistClassBytecodeProcessor
{
  private static final String FIELD_REPLACE = "__replace";
  private static final String FIELD_JSP_REALPATH = "__jspRealPath";
  private static final String FIELD_JSP_FILE = "__jspFile";
  private static final String FIELD_JSP_URL = "__jspURL";
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    // This runs outside the try, so a failure here propagates to the caller.
    addRuntimeContextGetMethod(cp, ctClass);
    try
    {
      processResources(cp, ctClass);
    }
    catch (Throwable t)
    {
      LoggerFactory.getInstance().error(t);
    }
  }
  
  private void addRuntimeContextGetMethod(ClassPool cp, CtClass ctClass)
    throws NotFoundException, CannotCompileException
  {
    ctClass.addInterface(cp.get(JspCompilationContextExtra.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      "public Object __getRuntimeContext() { return rctxt; }", ctClass));
  }
  
  private void processResources(ClassPool cp, CtClass ctClass)
    throws CannotCompileException, NotFoundException
  {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // The added fields start as false and null, so contexts that are never replaced keep their
    // original behaviour.
    ctClass.addField(CtField.make("private boolean __replace;", ctClass));
    ctClass.addField(CtField.make("private String __jspRealPath;", ctClass));
    ctClass.addField(CtField.make("private File __jspFile;", ctClass));
    ctClass.addField(CtField.make("private URL __jspURL;", ctClass));
    
    // JNDI-backed JSP resources are replaced by their file on disk
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Runs after each constructor, once jspUri and context are set. For example,
      // jndi:/host/app/a.jsp with the real path /srv/app/a.jsp is replaced by file:/srv/app/a.jsp;
      // if the real path is null, only a log line is written.
      constructors[i].insertAfter(
        "{" +
        "  try {" +
        "    URL url = this.context.getResource(this.jspUri);" +
        "    if (url != null && \"jndi\".equals(url.getProtocol())) {" +
        "      String realPath = this.context.getRealPath(this.jspUri);" +
        "      if (realPath == null) {" +
        "        LoggerFactory.getInstance().log(" +
        "          \"JRebel-Jasper: No real path found for \" + url + \" (\" + this.jspUri + \")\");" +
        "      }" +
        "      else {" +
        "        File file = new File(realPath);" +
        "        URL newURL = file.toURI().toURL();" +
        "        __replace = true;" +
        "        __jspRealPath = realPath;" +
        "        __jspFile = file;" +
        "        __jspURL = newURL;" +
        "        LoggerFactory.getInstance().log(" +
        "          \"JRebel-Jasper: Replaced \" + url + \" with \" + newURL + \" (\" + this.jspUri + \")\");" +
        "      }" +
        "    }" +
        "  } catch (Throwable t) {" +
        "    LoggerFactory.getInstance().error(t);" +
        "  }" +
        "}");
    }
    // Returns null once the file is deleted, which is how the isOutDated patch detects a removed
    // JSP.
    ctClass.getDeclaredMethod("getResource")
      .insertBefore(
      "{" +
      "  if (__replace && this.jspUri.equals($1)) {" +
      "    return __jspFile.exists() ? __jspURL : null;" +
      "  }" +
      "}");
    // Opens a new stream on each call, and the caller must close it; an IOException is logged and
    // gives null.
    ctClass.getDeclaredMethod("getResourceAsStream")
      .insertBefore(
      "{" +
      "  if (__replace && this.jspUri.equals($1)) {" +
      "    try {" +
      "      return __jspFile.exists() ? new BufferedInputStream(new FileInputStream(__jspFile)) : null;" +
      "    }" +
      "    catch (IOException e) {" +
      "      LoggerFactory.getInstance().error(e);" +
      "      return null;" +
      "    }" +
      "  }" +
      "}");
    ctClass.getDeclaredMethod("getRealPath")
      .insertBefore(
      "{" +
      "  if (__replace && this.jspUri.equals($1)) {" +
      "    return __jspRealPath;" +
      "  }" +
      "}");
  }
}
