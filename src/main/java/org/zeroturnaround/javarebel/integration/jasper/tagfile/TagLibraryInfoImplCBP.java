/*
 * Rewrites the constructor of a tag library info class that takes a JspCompilationContext, so
 * reads of tag library resources from jars go through ExplodedTagLibraryUtil for the current
 * servlet context. If no such constructor exists, every declared constructor is logged and the
 * class is left unchanged. Inside the chosen constructor, five kinds of call are each replaced by
 * code that tries the utility first and falls back to the original call: opening a jar entry,
 * locating an entry, rendering a URL, resolving a Jar entry URL and reading a last-modified time.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TagLibraryInfoImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger("Jasper");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Wildcard imports let the injected source use short names such as File, URL,
    // RebelServletContext and ResourceUtils.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    CtConstructor c = null;
    // The match is a substring test on the descriptor, so any constructor with a
    // JspCompilationContext parameter qualifies, but only the first one found is instrumented.
    for (CtConstructor cc : ctClass.getDeclaredConstructors()) {
      if (cc.getSignature().contains("JspCompilationContext")) {
        c = cc;
        break;
      }
    }

    if (c == null) {
      LOGGER.info("no suitable constructor found in {} available constructors are:", ctClass.getName());
      for (CtConstructor cc : ctClass.getDeclaredConstructors()) {
        LOGGER.info(cc.getName() + " " + cc.getSignature());
      }
      return;
    }

    c.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getInputStream".equals(m.getMethodName()) && "java.util.jar.JarFile".equals(m.getClassName())) {
          // Every replacement reads the servlet context from the instrumented class's ctxt field.
          // Here the utility receives the JarFile and the entry; a null stream means it has
          // nothing, and the original getInputStream runs.
          m.replace("{  RebelServletContext sc = (RebelServletContext) this.ctxt.getServletContext();" +
              "  $_ = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(sc).getInputStream($0, $1);" +
              "  if ($_ == null)" +
              "    $_ = $proceed($$);" +
              "}");
        } else if ("getEntry".equals(m.getMethodName()) && "org.apache.jasper.compiler.JarResource".equals(m.getClassName())) {
          // The URL the utility finds from the resource's jar file and the entry name becomes the
          // getEntry result. If it returns null, the call falls through to the original.
          m.replace("{  RebelServletContext sc = (RebelServletContext) this.ctxt.getServletContext();" +
              "  $_ = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(sc).getUrl($0.getJarFile(), $1);" +
              "  if ($_ == null)" +
              "    $_ = $proceed($$);" +
              "}");
        } else if ("toExternalForm".equals(m.getMethodName()) && "java.net.URL".equals(m.getClassName())) {
          // If the utility maps this URL to a directory, the directory's own file URL string
          // replaces the original string form. For a directory D the result is
          // D.toURI().toURL().toExternalForm().
          m.replace("{  RebelServletContext sc = (RebelServletContext) this.ctxt.getServletContext();"
              + "  File _file = "
              + ExplodedTagLibraryUtil.class.getName()
              + ".getInstance(sc).getDirectory($0);"
              + "  if (_file != null) {"
              + "    $_ = _file.toURI().toURL().toExternalForm();"
              + "  } else {"
              + "    $_ = $proceed($$);"
              + "  }"
              + "}");
        } else if ("getURL".equals(m.getMethodName()) && ("org.apache.tomcat.util.scan.Jar".equals(m.getClassName()) || "org.apache.tomcat.Jar".equals(m.getClassName()))) {
          // This is the same rewrite as the getURL case used for loadTagFile, except the context
          // comes from ctxt.
          m.replace("  RebelServletContext sc = (RebelServletContext) this.ctxt.getServletContext();" +
              "  URL _url = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(sc).getUrl($0.getJarFileURL(), $1);" +
              "  if (_url != null) {" +
              "    $_ = _url.toExternalForm();" +
              "  }" +
              "  if ($_ == null) {" +
              "    $_ = $proceed($$);" +
              "  }");
        } else if ("getLastModified".equals(m.getMethodName()) && m.getSignature().contains("Ljava/lang/String;")
            && ("org.apache.tomcat.util.scan.Jar".equals(m.getClassName()) || "org.apache.tomcat.Jar".equals(m.getClassName()))) {
          // Only a getLastModified overload whose descriptor mentions a String is matched. When
          // the utility gives a URL whose file exists, that file's timestamp is returned;
          // otherwise the jar's own value comes from the original call.
          m.replace("  RebelServletContext sc = (RebelServletContext) this.ctxt.getServletContext();" +
              "  URL _url = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(sc).getUrl($0.getJarFileURL(), $1);" +
              "  if (_url != null) {" +
              "    File file = ResourceUtils.getFile(_url);" +
              "    if (file.exists()){" +
              "      $_ = file.lastModified();" +
              "    }" +
              "    else{" +
              "      $_ = $proceed($$);" +
              "    }" +
              "  }" +
              "  else {" +
              "    $_ = $proceed($$);" +
              "  }");
        }
      }
    });
  }
}
