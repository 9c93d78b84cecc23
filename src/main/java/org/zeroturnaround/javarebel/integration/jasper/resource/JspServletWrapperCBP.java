/*
 * Rewrites Jasper's servlet wrapper class so that each JSP's dependent resources get resource
 * listeners, and so that destroying a wrapper unregisters its servlet's class loader. process
 * first picks which type and method the injected code will call for dependents. It then imports
 * packages so injected source can use short names, adds a per-instance set of registered paths,
 * and finally edits getServlet and destroy. The injected code reads the wrapper's own ctxt,
 * theServlet, reload and getServletContext, so Javassist can only compile it against a class that
 * declares them.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ResourceEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class JspServletWrapperCBP extends JavassistClassBytecodeProcessor {

  /**
   * Each constant pair goes together: HttpJspBase with getIncludes, JspSourceDependent with
   * getDependants.
   */
  private static final String DEPENDENTS_INTERFACE_TOMCAT4 = "org.apache.jasper.runtime.HttpJspBase";
  private static final String DEPENDENTS_INTERFACE_TOMCAT5 = "org.apache.jasper.runtime.JspSourceDependent";
  private static final String DEPENDENTS_METHOD_TOMCAT4 = "getIncludes";
  private static final String DEPENDENTS_METHOD_TOMCAT5 = "getDependants";
  
  /**
   * Edits ctClass in place through cp; cl is not read.
   */
  public void process(final ClassPool cp,
                      ClassLoader cl,
                      final CtClass ctClass) throws Exception {
    final String dependentsInterface;
    final String dependentsMethod;
    // If JspSourceDependent is present in the pool, dependents come from getDependants. Otherwise
    // the HttpJspBase getIncludes method is used.
    // WASP holds the same interface under its own package.
    final String tomcat5Interface = DEPENDENTS_INTERFACE_TOMCAT5.replace("org.apache.jasper", ctClass.getPackageName().replace(".servlet", ""));
    // getOrNull returns null instead of throwing when the pool cannot find the class, so its
    // absence selects the fallback pair.
    if(cp.getOrNull(tomcat5Interface) != null) {
      dependentsInterface = tomcat5Interface;
      dependentsMethod = DEPENDENTS_METHOD_TOMCAT5;
    }
    else {
      dependentsInterface = DEPENDENTS_INTERFACE_TOMCAT4;
      dependentsMethod = DEPENDENTS_METHOD_TOMCAT4;
    }
    
    // These imports must come before CtField.make below, which compiles "Set" and "HashSet" at
    // once, and before the edits whose source uses short names such as List, Iterator and
    // LoggerFactory.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    final String registeredDependents = "__dependents";
    // One set per wrapper instance, starting empty; add returning false skips paths already seen,
    // so repeated init calls register each path only once per wrapper.
    ctClass.addField(CtField.make("private Set " + registeredDependents + " = new HashSet();", ctClass));
    // Javassist throws NotFoundException if the class declares no getServlet, which aborts
    // process.
    CtMethod ctMethod = ctClass.getDeclaredMethod("getServlet");
    ctMethod.instrument(
                        new ExprEditor() {
                          public void edit(MethodCall m) throws CannotCompileException {
                            // Matches by method name only, so every call named init inside
                            // getServlet is rewritten, whatever its receiver.
                            if ("init".equals(m.getMethodName())) {
                              // The original init runs first via $proceed, and $0 is the servlet
                              // it was called on. A List result is used directly, and for a Map
                              // its keys are used. Each new path gets a listener built from the
                              // wrapper's ctxt compiler passed through WeakUtil.weak. Any
                              // Throwable raised after init is logged rather than thrown out of
                              // getServlet.
                              m.replace("{"
                                            + "  $proceed($$);"
                                            + "  try {"
                                            + "    if ($0 instanceof "
                                            + dependentsInterface
                                            + ") {"
                                            + "      Object dependentsObj = (("
                                            + dependentsInterface
                                            + ") $0)."
                                            + dependentsMethod
                                            + "();"
                                            + "      if (dependentsObj != null) {"
                                            + "        List dependents = null;"
                                            + "        if(dependentsObj instanceof List)"
                                            + "           dependents = (List) dependentsObj;"
                                            + "        if(dependentsObj instanceof Map)"
                                            + "           dependents = new ArrayList( ((Map) dependentsObj).keySet() );"
                                                                            + "        ServletListenerIntegration integration = ServletListenerIntegrationFactory.getInstance();"
                                                                            + "        RebelServletContext sc = (RebelServletContext) getServletContext();"
                                                                            + "        "
                                                                            + JspCompilationContextExtra.class.getName()
                                                                            + " extra = ("
                                                                            + JspCompilationContextExtra.class.getName()
                                                                            + ") ctxt;"
                                                                            + "        "
                                                                            + ResourceEventListener.class.getName()
                                                                            + " listener = "
                                                                            + WeakUtil.class.getName()
                                                                            + ".weak("
                                                                            + "          ("
                                                                            + ResourceEventListener.class.getName()
                                                                            + ") extra.__getCompiler());"
                                                                            + "        for (Iterator it = dependents.iterator(); it.hasNext();) {"
                                                                            + "          String path = (String) it.next();"
                                                                            + "          if ("
                                                                            + registeredDependents
                                                                            + ".add(path))"
                                                                            + "            integration.addResourceListener(sc, path, listener);"
                                                                            + "        }"
                                                                            + "      }"
                                                                            + "    }"
                                                                            + "  }"
                                                                            + "  catch (Throwable t) {"
                                                                            + "    LoggerFactory.getInstance().error(t);"
                                                                            + "  }" + "}");
                            }
                          }
                        });
    
    // insertBefore puts this ahead of the original destroy body, so it sees theServlet as it is on
    // entry. It does nothing when no servlet was created, and a reload is triggered only when the
    // wrapper's reload flag is true.
    ctMethod = ctClass.getDeclaredMethod("destroy");
    ctMethod.insertBefore("{"
                              + "  if (theServlet != null) {"
                              + "    IntegrationFactory.getInstance().unregisterClassLoader(theServlet.getClass().getClassLoader());"
                              + "    if (this.reload)" + "      ReloaderFactory.getInstance().triggerClassReload();" + "  }"
                              + "}");
  }
}
