package org.zeroturnaround.javarebel.integration.jasper.scriptlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers the runtime context's parent class loader, through which compiled JSP classes and so
 * their scriptlets reach the application's classes.
 */
public class JspRuntimeContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // As in JasperLoaderCBP, a constructor that delegates to this(...) is skipped.
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("{" +
            "  ClassLoader loader = getParentClassLoader();" +
            "  IntegrationFactory.getInstance().registerClassLoader(loader, new RestrictedClassResourceSource(loader));" +
            "}");
      }
    }
  }
}
