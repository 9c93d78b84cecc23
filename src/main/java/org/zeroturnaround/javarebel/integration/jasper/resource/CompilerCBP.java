/*
 * Instruments the JSP compiler to log compilations, record when a JSP was last compiled, detect
 * removed JSPs and add extra classpath directories. process adds the ResourceEventListener
 * interface. processCompile then adds the _reload timestamp and wraps compile, and
 * processIsOutdated rewrites isOutDated to read and raise that timestamp, so processCompile has to
 * run first. jswReturnsMap feeds both processIsOutdated and getCachingPolicy, because the
 * generated bytecode differs with that flag.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceEventListener;
import org.zeroturnaround.javarebel.integration.jasper.JasperPlugin;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CompilerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Java source text for the Jasper logger, with LoggerFactory fully qualified, spliced into
   * injected code.
   */
  private static final String LOGGER = LoggerFactory.class.getName() + ".getLogger(\"" + JasperPlugin.LOGGER_ID + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    // These imports let injected source use short names such as RebelSource, File,
    // JspRuntimeContext and classes in the compiler's own package.
    cp.importPackage(ctClass.getPackageName());
    // JspServletWrapperCBP registers the compiler as the resource listener of the JSP's dependants.
    ctClass.addInterface(cp.get(ResourceEventListener.class.getName()));

    processCompile(cp, ctClass);
    processIsOutdated(cp, ctClass);

    CtMethod setJavaCompilerOptions = JavassistUtil.getDeclaredMethod(ctClass, "setJavaCompilerOptions");
    // setJavaCompilerOptions may be absent, and then no option rewriting happens.
    if (setJavaCompilerOptions != null) {
      setJavaCompilerOptions.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("add".equals(m.getMethodName())) {
            // Only File arguments are expanded. Each mapped source directory is added before the
            // original argument, which is still added last; other arguments pass through
            // unchanged.
            m.replace(
              "if ($1 instanceof File) {" +
              "  RebelSource[] rs = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources((File) $1);" +
              "  if (rs != null) {" +
              "    for (int i = 0; i < rs.length; i++) {" +
              "      $proceed(rs[i].getDir());" +
              "    }" +
              "  }" +
              "}" +
              "$_ = $proceed($$);"
            );
          }
        }
      });
    }
  }
  
  /**
   * Reports whether JspServletWrapper.getDependants returns java.util.Map. A missing class or
   * method gives false, which turns off the next() rewrite in isOutDated.
   */
  private boolean jswReturnsMap(ClassPool cp) {
    try {
      CtClass wClass = cp.get("org.apache.jasper.servlet.JspServletWrapper");
      CtMethod m = wClass.getDeclaredMethod("getDependants");
      return m.getReturnType().getName().equals("java.util.Map");
    } catch (NotFoundException e) {
      return false;
    }
  }

  private void processCompile(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // this field will track the last time some resource of the JSP has been changed
    ctClass.addField(CtField.make("private volatile long _reload = 0L;", ctClass));

    // setting last modified time for the JSP
    CtMethod m = null;
    try {
      // Overloads are tried in order: two booleans, then one, then none. Only the first one found
      // is wrapped. If none exists, compile stays as is but _reload is still added.
      m = ctClass.getDeclaredMethod("compile", cp.get(new String[] { "boolean", "boolean" }));
    }
    catch (NotFoundException e) {
    }
    if (m == null) {
      try {
        m = ctClass.getDeclaredMethod("compile", cp.get(new String[] { "boolean" }));
      }
      catch (NotFoundException e) {
      }
    }
    if (m == null) {
      try {
        m = ctClass.getDeclaredMethod("compile", new CtClass[] {});
      }
      catch (NotFoundException e) {
      }
    }
    if (m != null) {
      // The original body survives as __compile, and compile gets a new body that calls it with
      // the same arguments ($$).
      CtMethod copyMethod = CtNewMethod.copy(m, "__" + m.getName(), ctClass, null);
      ctClass.addMethod(copyMethod);
      // _reload is set only after a successful compile. An exception is logged and rethrown, so
      // the finished message is skipped. Example: a compile ending at time 5000 leaves _reload at
      // 5000.
      m.setBody("{" + "  " + LOGGER + ".info(\"Starting to compile JSP '{}'\", getCompilationContext().getJspFile());" + "  try {" + "    __" + m.getName()
          + "($$);" + "    _reload = System.currentTimeMillis();" + "  } catch (Exception e) {" + "    "
          + LOGGER + ".info(\"Exception on compiling JSP '{}' {}\", getCompilationContext().getJspFile(), e.getMessage());" + "    " + LOGGER + ".error(e);"
          + "    throw e;" + "  }" + "  " + LOGGER + ".info(\"Finished compiling JSP '{}'\", getCompilationContext().getJspFile());" + "}");
    }
  }

  private void processIsOutdated(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {

    final boolean jswReturnsMap = jswReturnsMap(cp);

    // Unlike compile, isOutDated(boolean) is required; if it is missing, NotFoundException
    // propagates out of process.
    CtMethod m = ctClass.getDeclaredMethod("isOutDated", cp.get(new String[] { "boolean" }));
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // An incrementRemoved call always runs the removal steps after proceeding. A
        // getLastModified call on a JspCompilationContext runs them only when it returns a
        // negative value and the context no longer finds that resource.
        final boolean counted = "incrementRemoved".equals(m.getMethodName());
        // The removal steps delete generated files and remove the wrapper when a runtime context
        // exists, then throw JspRemovedError. Any Throwable along the way is logged and the error
        // is not thrown. The two prefixes open different numbers of braces, hence the closing "}"
        // or "}}".
        if (counted || ("getLastModified".equals(m.getMethodName()) && m.getClassName().endsWith("JspCompilationContext"))) {
          // Later Jasper counts the removal inside getLastModified, which then answers -1.
          m.replace((counted ? "{  $proceed($$);"
              : "{  $_ = $proceed($$); if ($_.longValue() < 0 && getCompilationContext().getResource($1) == null) {") +
          			  "  String jsp = null;" +
          			  "  boolean jspRemoved = false;" +
          			  "  try {" +
          			  "    jsp = getCompilationContext().getJspFile();" +
          			  LOGGER + ".info(\"Detected removed JSP '{}'\", jsp);" +
          			  "    removeGeneratedFiles();" + 
          			  "    " + JspCompilationContextExtra.class.getName() + " extra = (" + JspCompilationContextExtra.class.getName() + ") getCompilationContext();" +
          			  "    JspRuntimeContext rctxt = (JspRuntimeContext) extra.__getRuntimeContext();" +
          			  "    if (rctxt != null)" +
          			  "      rctxt.removeWrapper(jsp);" +
          			  "    jspRemoved = true;" +
          			  "  } catch (Throwable t) {" +
          			  LOGGER + ".error(\"Could not handle removed JSP '{}'\", jsp, t);" + 
          			  "  }" +
          			  "  if (jspRemoved)" +
          			  "    throw new " + JspRemovedError.class.getName() + "(jsp);" +
                  (counted ? "}" : "}}"));
        } else if ("openConnection".equals(m.getMethodName())) {
          // Turning off URL caches makes each check read current data rather than a cached copy.
          m.replace("{" + 
                    "  $_ = $proceed($$);" +
                    "  $_.setUseCaches(false);" +
          		      "}");
        } else if ("getResource".equals(m.getMethodName())) {
          // If the argument is the JSP file itself and the context reports its location as
          // redefined, the injected return makes isOutDated return true at once.
          m.replace("{" + 
                    "  " + JspCompilationContextExtra.class.getName() +" extra = ("+ JspCompilationContextExtra.class.getName() +") getCompilationContext();" + 
                    "  if ($1 != null && $1.equals(getCompilationContext().getJspFile()) && extra.__redefineJspLocation()) {" + 
                    "    return true;" +
                    "  }" +
          	        "  $_ = $proceed($$);" +
                    "}");
        } else if (m.getMethodName().equals("getValue")) {
          // includeLastModified is a local variable of isOutDated. Example: with _reload at 5000,
          // a value of 6000 raises _reload to 6000 and keeps the looked-up value. A value of 4000
          // leaves _reload unchanged and makes getValue answer 4000 instead.
          m.replace("$_ = $proceed($$);" +
                    "if (includeLastModified > _reload) {" +
                    // if the local modification time for some resource is newer -> update the JSP's modification time
                    "  _reload = includeLastModified;" +
                    "} else {" +
                    LOGGER + ".trace(\"Marking JSP as not changed '\" + getCompilationContext().getJspFile() + \"' \" + $_ + \" \" + includeLastModified);" +
                    // otherwise, return the same last-modification time that the JSP used to have
                    "  $_ = Long.valueOf(includeLastModified);" + 
                    "}"
          );
        } else if (jswReturnsMap && m.getMethodName().equals("next")) {
          // Dependency entries whose key ends in ".jar" or "/" are skipped, and if only such
          // entries remain, isOutDated returns false. Example: with keys "lib/a.jar", "tags/" and
          // "t.tag", the t.tag entry is returned.
          m.replace("while ($0.hasNext()) {" +
                    "  $_ = $proceed($$);" +
                    "  String _path = String.valueOf( ((java.util.Map$Entry)$_).getKey() );" +
                    "  if (!_path.endsWith(\".jar\") && !_path.endsWith(\"/\")) {" +
                    "    break;" +
                    "  }" +
                    "  if (!$0.hasNext()) {" +
                    "    return false;" +
                    "  }" +
                    "}" +
                    LOGGER + ".trace(\"Checking dependency of '\" + getCompilationContext().getJspFile() + \"' '\" + $_ + \"'\");");
        }
      }
    });

    // Logs the result held in $_: at info when the JSP is outdated, at trace when it is not.
    m.insertAfter("{" + "  String jsp = getCompilationContext().getJspFile();" + "  if ($_) {" + LOGGER + ".info(\"Detected changed JSP '{}'\", jsp);" + "  }" + "  if (!$_) {"
        + LOGGER + ".trace(\"Not changed JSP '{}'\", jsp);" + "  }" + "}");
    
  }
  
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached bytecode is keyed on the jswReturnsMap flag, because processIsOutdated emits
    // different code for each value.
    return CachingPolicy.keyOnFlags(jswReturnsMap(cp));
  }
}
