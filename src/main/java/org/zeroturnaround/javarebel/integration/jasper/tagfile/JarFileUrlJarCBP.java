/*
 * Lets a JAR wrapper keep answering getLastModified after close by replaying the values it
 * returned while open.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JarFileUrlJarCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");

    ctClass.addField(CtField.make("private boolean jrClosed = false;", ctClass));
    ctClass.addField(CtField.make("private Map jrCache = new HashMap(4);", ctClass));

    // Every normal return is cached by argument. After close, a cached value returns early, and an
    // uncached one still runs the original body.
    ctClass.getDeclaredMethod("close").insertAfter("jrClosed = true;");
    ctClass.getDeclaredMethod("getLastModified").insertAfter("jrCache.put($1, new Long($_));");
    ctClass.getDeclaredMethod("getLastModified").insertBefore("if (jrClosed) {" + "  Long l = (Long) jrCache.get($1);" + "  if (l != null)" + "    return l.longValue();" + "}");
  }
}
