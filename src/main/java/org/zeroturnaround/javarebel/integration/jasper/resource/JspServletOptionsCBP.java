/*
 * Patches the constructors of a Jasper options class so each one ends by setting development to
 * true and, when the class declares modificationTestInterval, setting that interval to 1: always
 * in test mode, and otherwise only when no init parameter gives a value.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JspServletOptionsCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Read once when this class is initialised; the value is also the cache key, so both stay fixed
   * for the life of the process.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws CannotCompileException {
    cp.importPackage("org.zeroturnaround.javarebel");

    boolean exists = false;
    try {
      ctClass.getDeclaredField("modificationTestInterval");
      exists = true;
    } catch (NotFoundException e) {
    }

    // development is set whether or not the interval field exists; without the field this is the
    // whole patch.
    String patch = "development = true;";

    if (exists) {
      if (TEST_MODE) {
        // in test mode always check for modifications
        patch += "  LoggerFactory.getLogger(\"Jasper\").log(\"JspServletOptionsCBP: setting modificationTestInterval = 1\");" +
                "  this.modificationTestInterval = 1;";
      } else {
        // $1 is the constructor's first argument and must offer getInitParameter for this snippet
        // to compile; an explicit parameter value is left as the original constructor set it.
        patch += "  String value = $1.getInitParameter(\"modificationTestInterval\");" +
                "  LoggerFactory.getLogger(\"Jasper\").debug(\"JspServletOptionsCBP: modificationTestInterval = \" + value);" +
                "  if (value == null)    this.modificationTestInterval = 1;";
      }
    }

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      try {
        // A compile failure is logged with the constructor's name and rethrown, which stops
        // processing; constructors patched before it keep their change.
        constructors[i].insertAfter("{" + patch + "}");
      } catch (CannotCompileException e) {
        LoggerFactory.getLogger("Jasper").error("Failed to instrument constructor: " + constructors[i].getLongName(), e);
        throw e;
      }
    }
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keyed on the flag because the inserted text depends on it.
    return CachingPolicy.keyOnFlags(TEST_MODE);
  }
}
