/*
 * Adds logging to the JSP error handler, so that JSP and Java compilation errors are reported
 * through the "Jasper" logger before the handler's own code runs. process injects the same pattern
 * into up to three methods, each looked up by exact signature: the five-argument jspError, the
 * two-argument jspError and javacError. If a signature is absent, only that method is skipped, so
 * any subset of the three can be instrumented.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultErrorHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Lets the injected source name Logger and LoggerFactory without package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    try {
      CtClass[] paramTypes = new CtClass[] { cp.get(String.class.getName()), CtClass.intType, CtClass.intType, cp.get(String.class.getName()),
          cp.get(Exception.class.getName()) };
      CtMethod method = ctClass.getDeclaredMethod("jspError", paramTypes);
      // $1 is the file name, $2 and $3 the position and $4 the message. A null $5 logs a fresh
      // Throwable, so a stack trace of the call site still appears.
      method.insertBefore(
          "{" + "  Logger log = LoggerFactory.getLogger(\"Jasper\");" + "  if (log.isEnabled()) {" + "    log.log(\"JSP exception occured at \" + $1 + \"(\" + $2 + \",\" + $3 + \"): \" + $4);"
              + "    if ($5 == null)" + "      log.error(new Throwable());" + "    else" + "      log.error($5);" + "    }" + "}");
    }
    catch (NotFoundException ex) {
      // not necessary method
    }

    try {
      // Same injection for the two-argument overload, where $1 is the message and $2 the
      // exception.
      CtMethod method = ctClass.getDeclaredMethod("jspError", cp.get(new String[] { String.class.getName(), Exception.class.getName() }));
      method.insertBefore("{" + "  Logger log = LoggerFactory.getLogger(\"Jasper\");" + "  if (log.isEnabled()) {" + "    log.log(\"JSP exception occured: \" + $1);" + "    if ($2 == null)"
          + "      log.error(new Throwable());" + "    else" + "      log.error($2);" + "  }" + "}");
    }
    catch (NotFoundException ex) {
      // not necessary method
    }

    try {
      CtMethod method = ctClass.getDeclaredMethod("javacError", cp.get(new String[] { String.class.getName(), Exception.class.getName() }));
      method.insertBefore("{" + "  Logger log = LoggerFactory.getLogger(\"Jasper\");" + "  if (log.isEnabled()) {" + "    log.log(\"Compilation error occured: \" + $1);" + "    if ($2 == null)"
          + "      log.error(new Throwable());" + "    else" + "      log.error($2);" + "  }" + "}");
    }
    catch (NotFoundException ex) {
      // not necessary method
    }
  }
}
