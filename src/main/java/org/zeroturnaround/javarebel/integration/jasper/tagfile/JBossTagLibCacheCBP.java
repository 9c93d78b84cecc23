/*
 * Patches a tag library cache class so that both JAR-packaged and directory-based tag libraries
 * are registered with the ExplodedTagLibraryUtil of the cache's ctx. In scanJar, each URI read
 * from a JAR's TLD is recorded for that JAR's location. After init, URLs reported for the context
 * class loader are searched for TLDs, and each directory is recorded as serving the URIs its TLDs
 * declare. With both halves registered, later reads of that JAR can be answered from the
 * directory. The added methods must be compiled in the order shown.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JBossTagLibCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the generated source below use simple names such as List, File, URL,
    // Logger and ResourceUtils.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // register tag library resources found in jar files
    CtMethod m = ctClass.getDeclaredMethod("scanJar");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String name = m.getMethodName();
        if ("getUriFromTld".equals(name)) {
           // $_ receives the original URI, which is then registered as provided by $1, the
           // location argument of getUriFromTld. registerURL ignores locations that are not .jar
           // files, and register ignores a null URI.
           m.replace("$_ = $proceed($$);" + ExplodedTagLibraryUtil.class.getName() + ".getInstance(this.ctx).registerURL($_, $1);");
        }
      }
    });

    // Must be added before _scanDir, whose source calls it, just as _scanDir must exist before
    // init's inserted code is compiled. Lists files depth-first and leaves directories out; a null
    // listFiles result ends that branch with an empty list.
    ctClass.addMethod(CtNewMethod.make("  private List jrListFilesRecursively(File file) {" + "    ArrayList entries = new ArrayList();" + "    File[] files = file.listFiles();" + "    if (files == null)" + "     return entries;" + "   for (int i = 0; i < files.length; i++) {" + "        File f = files[i];" + "        if (f.isDirectory()) {" + "      entries.addAll(jrListFilesRecursively(f));" + "       } else {" + "      entries.add(f);" + "     }" + "   }" + "    return entries;" + "  }", ctClass));

    // Used by both the definition of _scanDir and its call in init. _scanDir ignores non-file URLs
    // and directories without META-INF. For every .tld found below META-INF it reads the URI via
    // getUriFromTld, with the directory URL as location, and registers the directory itself, not
    // META-INF, for that URI; failures are logged per file. After init, each URL from getRebelURLs
    // is scanned, using the context loader or, when that is the JBoss ENC loader, its parent. Any
    // Throwable is logged so init still completes.
    String scanDir = "_scanDir";

    // scan directory for taglibs
    ctClass.addMethod(CtNewMethod.make("private void " + scanDir + "(URL url) {" + "  Logger log = LoggerFactory.getLogger(\"Jasper\");" + "  if (!ResourceUtils.isFileURL(url))" + "    return;" + "  File dir = ResourceUtils.getFile(url);" + "  File metaInf = new File(dir, \"META-INF\");" + "  if (!metaInf.isDirectory())" + "    return;" + "  List filesList = jrListFilesRecursively(metaInf);" + "  File[] files = (File[])filesList.toArray(new File[filesList.size()]);" + "  for (int i = 0; i < files.length; i++) {" + "    File file = files[i];" + "    if (file.getName().endsWith(\".tld\")) {" + "      InputStream stream = null;" + "      try {" + "        String name = file.getPath().substring(file.getPath().indexOf(\"META-INF\"));" + "        stream = new BufferedInputStream(new FileInputStream(file));" + "        String uri = getUriFromTld(url.toString(), stream);" + "        if (uri != null) {" + "          if (log.isEnabled())" + "            log.log(\"Tag library '\" + uri + \"' found at '\" + file + \"'.\");" + "          " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(this.ctx).register(uri, dir);" + "        }" + "      }" + "      catch (Throwable t) {" + "        log.echo(\"Could not scan Tag library at '\" + file + \"':\");" + "        log.error(t);" + "      }" + "      finally {" + "        try {" + "          if (stream != null)" + "            stream.close();" + "        }" + "        catch (Throwable t) {" + "        }" + "      }" + "    }" + "  }" + "}", ctClass));

    // register tag library resources found in directories
    ctClass.getDeclaredMethod("init").insertAfter("{" + "  try {" + "    ClassLoader cl = Thread.currentThread().getContextClassLoader();" + "    if (\"org.jboss.web.tomcat.service.WebCtxLoader$ENCLoader\".equals(cl.getClass().getName()))" + "      cl = cl.getParent();" + "    URL[] rebelUrls = IntegrationFactory.getInstance().getRebelURLs(cl);" + "    if (rebelUrls != null) {" + "      for (int i = 0; i < rebelUrls.length; i++)" + "        " + scanDir + "(rebelUrls[i]);" + "    }" + "  }" + "  catch (Throwable t) {" + "    LoggerFactory.getLogger(\"Jasper\").error(t);" + "  }" + "}");
  }
}
