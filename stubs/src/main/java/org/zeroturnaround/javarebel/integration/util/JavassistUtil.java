/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

public class JavassistUtil {

  /**
   * The first declared method of that name, or null.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredMethod(name);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /**
   * The declared method with those parameter type names, or null when it or a type is missing.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] parameterTypes) {
    try {
      return ctClass.getDeclaredMethod(name, ctClass.getClassPool().get(parameterTypes));
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    try {
      ctClass.getDeclaredField(name);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  public static boolean hasDeclaredConstructor(ClassPool cp, String className, String[] parameterTypes) {
    try {
      cp.get(className).getDeclaredConstructor(cp.get(parameterTypes));
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * Imports the packages of the method's return, parameter and exception types, so source
   * compiled into the class can name them unqualified.
   */
  public static void importSignatureUsedPackage(ClassPool cp, CtMethod method) throws NotFoundException {
    List<CtClass> types = new ArrayList<CtClass>();
    types.add(method.getReturnType());
    types.addAll(Arrays.asList(method.getParameterTypes()));
    types.addAll(Arrays.asList(method.getExceptionTypes()));
    for (CtClass type : types) {
      while (type.isArray()) {
        type = type.getComponentType();
      }
      if (!type.isPrimitive()) {
        cp.importPackage(type.getPackageName());
      }
    }
  }
}
