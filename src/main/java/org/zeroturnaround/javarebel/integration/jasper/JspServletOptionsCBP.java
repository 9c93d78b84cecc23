/*
 * After each constructor of the Jasper options class, forces development to true. When the class
 * declares a modificationTestInterval field, the patch also sets it to 1 if the init parameter of
 * that name is absent.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JspServletOptionsCBP
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws CannotCompileException
  {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // Field detection decides whether the snippet may refer to modificationTestInterval at all,
    // since code naming a missing field would not compile.
    boolean exists = false;
    try
    {
      ctClass.getDeclaredField("modificationTestInterval");
      exists = true;
    } catch (NotFoundException nfe) {
      exists = false;
    }
    String patch = "development = true;";
    if (exists) {
      // Check for modifications on every request unless configured otherwise
      patch =
        patch +
        "  String value = $1.getInitParameter(\"modificationTestInterval\");" +
        "  LoggerFactory.getInstance().log(\"JspServletOptionsCBP: modificationTestInterval = \" + value);" +
        "  if (value == null)" +
        "    this.modificationTestInterval = 1;";
    }
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Every declared constructor is patched; with the field present, $1 must be a first
      // parameter that has getInitParameter.
      cs[i].insertAfter("{" + patch + "}");
    }
  }
}
