/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Makes a CtClass of the loading class in a pool that sees the class's loader and the plug-in's
 * classes, lets the subclass edit it and gives back the new bytes.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
    return weave(newClassPool(cl), cl, bytecode);
  }

  ClassPool newClassPool(ClassLoader cl) {
    ClassPool cp = new ClassPool(null);
    if (cl != null) {
      cp.appendClassPath(new LoaderClassPath(cl));
    }
    cp.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
    return cp;
  }

  byte[] weave(ClassPool cp, ClassLoader cl, byte[] bytecode) throws Exception {
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
    try {
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } finally {
      ctClass.detach();
    }
  }

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
