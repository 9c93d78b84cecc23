/*
 * Prepends a lookup to JspUtil.getInputStream that asks the ExplodedTagLibraryUtil of the
 * compilation's servlet context ($3) for entry $1 of JAR $2, and returns that stream when one is
 * found. The method is located by trying the Jar type from two packages and, if both fail, taking
 * any declared getInputStream. The inserted source is adapted to each case.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Code post processor for the JspUtil class that reads tag library entries from registered exploded directories
 * before falling back to the JAR.
 */
public class JspUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    cp.importPackage("java.io");
    
    try {
      // Tries the Jar type in org.apache.tomcat first. A null result switches to the
      // org.apache.tomcat.util.scan package, whose lookup throws NotFoundException if that type is
      // also absent.
      String[] params = { "java.lang.String", "org.apache.tomcat.Jar", "org.apache.jasper.JspCompilationContext" };
      CtMethod getInputStream = JavassistUtil.getDeclaredMethod(ctClass, "getInputStream", params);
      if (getInputStream == null) {
        params[1] = "org.apache.tomcat.util.scan.Jar";
        getInputStream = ctClass.getDeclaredMethod("getInputStream", cp.get(params));
      }
      // Matches the declared return type: a method returning BufferedInputStream gets the stream
      // wrapped with the class's JSP_INPUT_STREAM_BUFFER_SIZE, and any other gets the stream as
      // is.
      String returnExpression = getInputStream.getReturnType().getSimpleName().equals("BufferedInputStream") ? "new BufferedInputStream(in, JSP_INPUT_STREAM_BUFFER_SIZE)" : "in";
  
      getInputStream.insertBefore("{" +
        "  if ($2 != null) {" +
        "    InputStream in = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance($3.getServletContext()).getInputStream($2.getJarFileURL(), $1);" +
        "    if (in != null)" +
        "      return " + returnExpression + ";" +
        "  }" +
        "}");
    }
    catch (NotFoundException e) {
      // Takes the first declared getInputStream by name and passes $2 unchanged, so the
      // ExplodedTagLibraryUtil overload is chosen by that parameter's static type.
      ctClass.getDeclaredMethod("getInputStream").insertBefore("{" +
        "  InputStream in = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance($3.getServletContext()).getInputStream($2, $1);" +
        "  if (in != null)" +
        "    return in;" +
        "}");
    }
  }

  /**
   * Keys cached output on the org.apache.tomcat.Jar class, since the woven signature depends on
   * which Jar type exists.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] { "org.apache.tomcat.Jar" });
  }
}
