/*
 * Rewrites the Ant-based JSP compiler so that each classpath location it sets is preceded by the
 * directories the rebel XML integration maps to it. process instruments generateClass and replaces
 * every setLocation call inside it.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AntCompilerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod m = ctClass.getDeclaredMethod("generateClass");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("setLocation".equals(m.getMethodName())) {
          // For each source returned for $1, setLocation runs once with that source's directory.
          // The original call then runs with its own arguments, so mapped directories come first.
          // A null array leaves only the original call.
          m.replace("{" + 
                    "  RebelSource[] rs = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($1);" +
                    "  if (rs != null) {" +
                    "    for (int i = 0; i < rs.length; i++) {" +
                    "      $proceed(rs[i].getDir());" +
                    "    }" +
                    "  }" +
    		        "  $_ = $proceed($$);" +
    		        "}");
        }
      }
    });
  }
}
