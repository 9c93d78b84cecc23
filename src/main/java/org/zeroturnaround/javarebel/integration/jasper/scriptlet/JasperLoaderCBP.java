/*
 * Rewrites a class loader with Javassist so the reload integration knows it and can supply
 * reloadable classes through it. Every constructor that calls super is extended to register the
 * loader. Only when the class declares its own findClass is that method changed: it first returns
 * an already loaded or reloadable class, and each defineClass call inside it goes through
 * generated __defineClass helpers, which fall back to the original call when they return null.
 */
package org.zeroturnaround.javarebel.integration.jasper.scriptlet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JasperLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // register the loader with JRebel
    registerClassLoader(cp, ctClass);

    // Checks declared methods only, so an inherited findClass is left alone; the getDeclaredMethod
    // calls in serveReloadableClasses need the method to be declared on this class.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "findClass")) {
      // loaders with their own findClass:
      // serve and define reloadable classes
      serveReloadableClasses(cp, ctClass);
    }
  }

  private void registerClassLoader(ClassPool cp, CtClass ctClass)
      throws CannotCompileException {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Constructors that delegate through this(...) are skipped, so each new loader is registered
      // once, by the constructor that ends the chain.
      if (cs[i].callsSuper()) {
        cs[i]
        .insertAfter("{" + "  IntegrationFactory.getInstance().registerClassLoader($0, new RestrictedClassResourceSource($0));" + "  IntegrationFactory.getInstance().disablePlugins($0);" + "  IntegrationFactory.getInstance().disableReloadDetection($0);" + "}");
      }
    }
  }

  private void serveReloadableClasses(ClassPool cp, CtClass ctClass)
      throws Exception {
    cp.importPackage("java.security");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Runs before the original body while holding the loader's monitor. $1 is the requested name,
    // and a hit from findLoadedClass or findReloadableClass returns at once, so the original
    // lookup runs only when both give null.
    ctClass
    .getDeclaredMethod("findClass")
    .insertBefore("{" + "  synchronized ($0) {" + "    Class result = findLoadedClass($1);" + "    if (result != null)" + "      return result;" + "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" + "    if (result != null)" + "      return result;" + "  }" + "}");

    ctClass.addMethod(CtNewMethod.make("private Class __defineClass(String name, byte[] b, int off, int len, ProtectionDomain pd) {" + "  return IntegrationFactory.getInstance().defineReloadableClass($0, name, b, pd);" + "}", ctClass));

    // This overload matches the four-argument defineClass, so the $$ forwarding below compiles for
    // either arity; it passes a null protection domain.
    ctClass.addMethod(CtNewMethod.make("private Class __defineClass(String name, byte[] b, int off, int len) {" + "  return __defineClass(name, b, off, len, null);" + "}", ctClass));

    // route defineClass calls in findClass through __defineClass
    ctClass.getDeclaredMethod("findClass").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches on method name only. $$ forwards the original arguments, and $proceed calls the
        // original defineClass when the reloadable path declines with null.
        if ("defineClass".equals(m.getMethodName())) {
          m.replace("Class result = __defineClass($$);" + "if (result == null)" + "  result = $proceed($$);" + "$_ = result;");
        }
      }
    });
  }
}
