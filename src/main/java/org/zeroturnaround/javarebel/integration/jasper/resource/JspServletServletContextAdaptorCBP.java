/*
 * Rewrites getResource of a servlet context adaptor so each findEntries call inside it first looks
 * in directories listed by rebel.xml files found through the receiver's getResources. The list of
 * RebelSource entries is built lazily on first use, once per instance, under __lock and kept in
 * the sources field. Only when no source holds an existing file for the requested path does the
 * original findEntries run.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JspServletServletContextAdaptorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    try {
      // Adding sources doubles as a marker: a DuplicateMemberException means the class was already
      // processed, so nothing else is added.
      ctClass.addField(CtField.make("public RebelSource[] sources = null;", ctClass));
    } catch (DuplicateMemberException e) {
      // Field already present, the class has already been instrumented
      return;
    }
    // One lock per instance guards the one-time build of sources.
    ctClass.addField(CtField.make("private final Object __lock = new Object();", ctClass));
    ctClass.getDeclaredMethod("getResource").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("findEntries".equals(m.getMethodName())) {
          // Every rebel.xml found is turned into RebelSource entries, and null results are
          // skipped; a failure is logged and sources is still set from what was collected, so the
          // search is not repeated. The path joins both arguments with a slash, so META-INF/tags
          // and a.tag give META-INF/tags/a.tag. The first source that accepts the path and has
          // that file yields an enumeration of it.
          m.replace("{" +
                  "  synchronized (__lock) {" +
                  "    if (sources == null) {" +
                  "      List list = new ArrayList();" +
                  "      try {" +
                  "        Enumeration e = $0.getResources(\"rebel.xml\");" +
                  "        while (e.hasMoreElements()) {" +
                  "          URL u = (URL) e.nextElement();" +
                  "          RebelSource[] n = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(u);" +
                  "          if (n != null) {" +
                  "            list.addAll(Arrays.asList(n));" +
                  "          }" +
                  "        }" +
                  "      } catch (Exception e) {" +
                  "        LoggerFactory.getLogger(\"Jasper\").error(\"Searching for rebel.xml failed with: \" + e, e);" +
                  "      }" +
                  "      sources = new RebelSource[list.size()];" +
                  "      list.toArray(sources);" +
                  "    }" +
                  "  }" +
                  "  String path = $1 + \"/\" + $2;" +
                  "  for (int i = 0; i < sources.length; i++) {" +
                  "    RebelSource rs = sources[i];" +
                  "    if (!rs.acceptPath(path))" +
                  "      continue;" +
                  "    File file = new File(rs.getDir(), path);" +
                  "    if (file.exists()) {" +
                  "      $_ = ResourceUtil.toEnumeration(file);" +
                  "      break;" +
                  "    }" +
                  "  }" +
                  "  if ($_ == null)" +
                  "    $_ = $proceed($$);" +
                  "}");
        }
      }
    });
  }
}
