/*
 * Rewrites Jasper's JSP class loader. For the older loader that isTomcat4 detects, it registers a
 * resource source based on findResource, makes class names nested under the page's class name load
 * locally, and strips the JSP package prefix in findResource; other loaders get a restricted
 * resource source. Every loader then gets a loadClass shortcut for locator classes and, where
 * findClass exists, a lookup of reloadable classes. The steps rely on the
 * org.zeroturnaround.javarebel import made by whichever branch ran first.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JasperLoaderCBP
  extends JavassistClassBytecodeProcessor
{
  private static final String REBEL_LOCATER_PREFIX = "com.talnolio.javarebel.gen.RebelLocator$$";
  public static final String JSP_PACKAGE_NAME = "org.apache.jsp";
  /**
   * Evaluates to "org/apache/jsp/", so the length is 15.
   */
  private static final String JSP_PREFIX = JSP_PACKAGE_NAME.replace('.', '/') + '/';
  private static final int JSP_PREFIX_LENGTH = JSP_PREFIX.length();
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    if (isTomcat4(cp, cl, ctClass)) {
      processTomcat4(cp, cl, ctClass);
    } else {
      registerClassLoader(cp, ctClass);
    }
    // Runs after either branch; its loadClass prefix is prepended last, so it executes before the
    // one added by processTomcat4.
    insertBeforeFindingRebelLocator(cp, cl, ctClass);
  }
  
  private void registerClassLoader(ClassPool cp, CtClass ctClass)
    throws CannotCompileException
  {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    
    CtConstructor[] cs = ctClass.getConstructors();
    for (int i = 0; i < cs.length; i++) {
      // $0 is the new loader, so each instance registers itself once its constructor has finished.
      cs[i].insertAfter(
        "IntegrationFactory.getInstance()." +
        "registerClassLoader($0, new RestrictedClassResourceSource($0));");
    }
  }
  
  /**
   * True only when both the loadClassDataFromFile method and the className field are declared.
   */
  private boolean isTomcat4(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    try
    {
      ctClass.getDeclaredMethod("loadClassDataFromFile");
      ctClass.getDeclaredField("className");
      return true;
    } catch (NotFoundException nfe) {}
    return false;
  }
  
  private void processTomcat4(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    cp.importPackage("java.net");
    cp.importPackage("org.apache.jasper");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    
    CtConstructor[] cs = ctClass.getConstructors();
    for (int i = 0; i < cs.length; i++) {
      cs[i].insertAfter(
        "IntegrationFactory.getInstance()." +
        "registerClassLoader($0, new FindResourceClassResourceSource($0));");
    }
    // Names that extend className without equalling it, such as className + "$1", are served from
    // this loader and skip parent delegation; the exact name falls through to the original body.
    ctClass.getDeclaredMethod("loadClass", cp.get(new String[] {"java.lang.String", "boolean" }))
      .insertBefore("{" + 
      "  if ($1.startsWith(className) && !$1.equals(className)) {" + 
      "    Class clazz = findLoadedClass($1);" + 
      "    if (clazz != null) {" + 
      "      if ($2)" + 
      "        resolveClass(clazz);" + 
      "      return clazz;" + 
      "    }" + 
      "    return findClass($1);" + 
      "  }" + 
      "}");
    // Resources under the JSP package are looked up without the package prefix
    ctClass.addMethod(CtNewMethod.make(
      "public URL findResource(String name) {" +
      "  if (name.startsWith(\"" + JSP_PREFIX + "\"))" +
      "    name = name.substring(" + JSP_PREFIX_LENGTH + ");" +
      "  return super.findResource(name);" +
      "}", ctClass));
  }
  
  private void insertBeforeFindingRebelLocator(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    // Locator classes are first looked up among already loaded classes and then go to
    // super.findClass, so neither parent delegation nor this class's own findClass patch is
    // involved.
    ctClass.getDeclaredMethod("loadClass", cp.get(new String[] {"java.lang.String", "boolean" }))
      .insertBefore("{" +
      "  if ($1.startsWith(\"" + REBEL_LOCATER_PREFIX + "\")) {" +
      "    Class clazz = findLoadedClass($1);" +
      "    if (clazz != null) {" +
      "      if ($2)" +
      "        resolveClass(clazz);" +
      "      return clazz;" +
      "    }" +
      "    return super.findClass($1);" +
      "  }" +
      "}");
    // A missing findClass or a missing bytecodes field ends the patching quietly; in the second
    // case the findClass lookup stays in place.
    try {
      // Locks the loader, then tries findLoadedClass and after that the reloadable-class lookup;
      // only when both give null does the original findClass body run.
      ctClass.getDeclaredMethod("findClass")
        .insertBefore("{" +
        " synchronized ($0) {" +
        "Class result = " +
        "findLoadedClass($1);" +
        "if (result != null)" +
        "  return result;" +
        "result = " +
        " IntegrationFactory.getInstance()" +
        "  .findReloadableClass($0, $1);" +
        "if (result != null)" +
        "  return result;" +
        "}" +
        "}");
      
      // Only loaders holding a "bytecodes" field get the define-class redirection
      ctClass.getDeclaredField("bytecodes");
      
      processGlassFish3(cp, ctClass);
    }
    catch (NotFoundException nfe) {}
  }
  
  /**
   * Adds private __defineClass overloads that hand the bytes to defineReloadableClass; the
   * four-argument one passes a null ProtectionDomain.
   */
  private void processGlassFish3(ClassPool cp, CtClass ctClass)
    throws CannotCompileException, NotFoundException
  {
    cp.importPackage("java.security");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    ctClass.addMethod(CtNewMethod.make(
      "private Class __defineClass(String name, byte[] b, int off, int len, ProtectionDomain pd) {" +
      "  return IntegrationFactory.getInstance().defineReloadableClass($0, name, b, pd);" +
      "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "private Class __defineClass(String name, byte[] b, int off, int len) {" +
      "  return __defineClass(name, b, off, len, null);" +
      "}", ctClass));
    
    // Each defineClass call inside findClass is replaced by __defineClass with the same arguments,
    // so a four- or five-argument call picks the matching overload.
    ctClass.getDeclaredMethod("findClass").instrument(new ExprEditor()
    {
      public void edit(MethodCall m)
        throws CannotCompileException
      {
        if ("defineClass".equals(m.getMethodName())) {
          m.replace("$_ = __defineClass($$);");
        }
      }
    });
  }
}
