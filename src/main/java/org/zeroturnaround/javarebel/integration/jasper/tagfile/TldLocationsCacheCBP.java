/*
 * Rewrites a Jasper TLD locations cache or scanner class with Javassist so that tag library URIs
 * found at runtime are mapped to their jars and to the rebel.xml source directories of those jars.
 * process first checks for a servlet context field and adds getRebelServletContext over it,
 * because the registration code injected later calls that getter. processScanJar,
 * processTldScanJar and processParseTld each target a different shape of the scanning method and
 * return when it is absent. Before they rewrite, they generate a _scanDir helper that searches a
 * directory's META-INF for .tld files and registers each URI against that directory.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import java.net.JarURLConnection;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Rewrites Tag Library scanning in Jasper's TLD locations cache / scanner <br>
 * <h5>Change list:</h5>
 * <ol>
 *  <li>Add interface {@link JrTldLocationsCache} to the processed class</li>
 *  <li>Scan the rebel.xml source directories of the jars found in <code>scanJars</code></li>
 *  <li>Disable URL caches in <code>scanJars</code></li>
 *  <li>Add method "<code>getRebelServletContext</code>" to access the ServletContext inside the processed class</li>
 *  <li>Register "<code>.jar</code>" locations mapped in <code>processWebDotXml</code> with ExplodedTagLibraryUtil</li>
 *  <li>Register URIs found inside <code>scanJar</code> with ExplodedTagLibraryUtil</li>
 *  <li>Read tld entries inside JARs from exploded sources when available</li>
 * </ol>
 *
 */
public class TldLocationsCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Name of the generated directory-scanning method; it must stay equal to the literal _scanDir
   * called inside the injected source strings, or those strings fail to compile.
   */
  private static final String scanDir = "_scanDir";
  private static final Logger log = LoggerFactory.getLogger("Jasper");

  /**
   * Returns without changes when no known context field exists, since getRebelServletContext could
   * not be generated and every registration below depends on a context. The imports are needed
   * because the injected source uses short names such as File, RebelSource, TreeNode and
   * ResourceUtils, which the Javassist compiler resolves only through imported packages.
   */
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    if (getContextFieldName(ctClass) == null) {
      log.info("Unsupported version - cannot process {}", ctClass.getName());
      return;
    }
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("javax.servlet");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.jasper.tagfile");
    cp.importPackage("org.apache.jasper.xmlparser");
    cp.importPackage("org.apache.tomcat.util.descriptor.tld");

    // Order matters: the Javassist compiler compiles each injected snippet immediately, so
    // getRebelServletContext must be added before any snippet that calls it.
    exportServletContext(cp, ctClass);
    processScanJar(cp, ctClass);
    processTldScanJar(cp, ctClass);
    processParseTld(cp, ctClass);
    giveTldParserAccessToServletContext(ctClass);


    try {
      // Wraps every put call in processWebDotXml; only puts into the mappings field whose value is
      // a String array whose first element ends in .jar are registered, for example put("my-tags",
      // {"/WEB-INF/lib/tags.jar", ...}) gives register("my-tags", "/WEB-INF/lib/tags.jar"). A
      // class without this method is left as is.
      ctClass.getDeclaredMethod("processWebDotXml").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("put".equals(m.getMethodName())) {
            m.replace("{" +
              "  $_ = $proceed($$);" +
              // mappings -> Map: uri -> jar file
              "  if ($0 == mappings && $2 instanceof String[]) {" +
              "    String path = ((String[])$2)[0];" +
              "    if (path != null && path.endsWith(\".jar\")) {" +
              "      " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(getRebelServletContext()).register((String)$1, path);" +
              "    }" +
              "  }" +
              "}");
          }
        }
      });
    } catch (NotFoundException ignore) {
    }
  }

  /**
   * Implementing JrTldLocationsCache lets outside code cast the cache object and read its context;
   * the getter returns whichever field getContextFieldName found, which process has already
   * checked is non-null.
   */
  private void exportServletContext(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrTldLocationsCache.class.getName()));
    ctClass.addMethod(CtMethod.make("public RebelServletContext getRebelServletContext() {" +
      "  return " + getContextFieldName(ctClass) + ";" +
      "}", ctClass));
  }

  /**
   * Probes the field names servletContext, ctxt and context in that order and returns the first
   * one the class declares itself; null marks an unsupported class.
   */
  private String getContextFieldName(CtClass ctClass) {
    try {
      ctClass.getDeclaredField("servletContext");
      return "servletContext";
    } catch (NotFoundException e) {
    }
    try {
      ctClass.getDeclaredField("ctxt");
      return "ctxt";
    } catch (NotFoundException e) {
    }
    try {
      ctClass.getDeclaredField("context");
      return "context";
    } catch (NotFoundException e) {
    }
    return null;
  }

  /**
   * Uses the first scanJar overload whose signature mentions JarURLConnection; when there is none
   * the method returns at once, so scanJars is not rewritten either.
   */
  private void processScanJar(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m = null;

    for (CtMethod mm : ctClass.getDeclaredMethods("scanJar")) {
      if (mm.getSignature().contains("JarURLConnection")) {
        m = mm;
        break;
      }
    }

    if (m == null) {
      return;
    }

    // The added jarFile local carries the JarFile from the getJarFile call to the later replaced
    // calls in the same method; it is set to null first so that it always holds a value when those
    // calls read it.
    m.addLocalVariable("jarFile", cp.get("java.util.jar.JarFile"));

    m.insertBefore("jarFile = null;");

    m.instrument(new ExprEditor() {
      public void edit(final MethodCall m) throws CannotCompileException {
        final String name = m.getMethodName();
        // Captures the JarFile the method opens so the URI registrations below can name it.
        if ("getJarFile".equals(name)) {
          m.replace("$_ = $proceed($$);" +
            "jarFile = $_;");
        } else if ("getUriFromTld".equals(name)) {
          m.replace("$_ = $proceed($$);" +
            ExplodedTagLibraryUtil.class.getName() + ".getInstance(getRebelServletContext()).register($_, jarFile);");
        } else if ("mapTldLocation".equals(name)) {
          m.replace("$_ = $proceed($$);"
            + "String uri = $2.getUri();"
            + "if (uri != null) { "
            + "  " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(getRebelServletContext()).register(uri, jarFile);"
            + "}");
        }
      }
    });

    // _scanDir must exist before scanJars is instrumented, because the replacement source below
    // calls it.
    genScanDirMethod(ctClass, cp);

    ctClass.getDeclaredMethod("scanJars").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // $0 is the object getURLs is called on, passed as the key for looking up rebel sources;
        // each source directory is scanned as an extra location, and any failure is logged so the
        // normal jar scan still goes on.
        if ("getURLs".equals(m.getMethodName())) {
          // also scan the rebel.xml source directories of the class loader
          m.replace("{" +
            "  $_ = $proceed($$);" +
            "  try {" +
            "    RebelSource[] sources = IntegrationFactory.getInstance().getRebelSources($0);" +
            "    if (sources != null) {" +
            "      for (int i = 0; i < sources.length; i++) {" +
            "        RebelSource source = sources[i];" +
            "        File dir = source.getDir();" +
            "        _scanDir(dir.toURI().toURL(), dir);" +
            "      }" +
            "    }" +
            "  }" +
            "  catch (Throwable t) {" +
            "    LoggerFactory.getLogger(\"Jasper\").error(t);" +
            "  }" +
            "}");
        } else if ("openConnection".equals(m.getMethodName())) {
          // Turns off URL caching on each connection opened in scanJars, so jar contents are read
          // again rather than taken from the URLConnection cache.
          m.replace("{" +
            "  $_ = $proceed($$);" +
            "  $_.setUseCaches(false);" +
            "}");
        }
      }
    });
  }

  /**
   * Builds a source fragment that must declare a String named uri, choosing the first approach the
   * class supports: getUriFromTld, then scanTld, then parsing the stream with ParserUtils when
   * tldScanStream exists, then tldParser when parseTld exists. The fragment is spliced into
   * _scanDir, where url, stream, name and file are in scope.
   */
  private void genScanDirMethod(CtClass ctClass, ClassPool cp) throws CannotCompileException {
    String getUriFromTld = null;

    try {
      ctClass.getDeclaredMethod("getUriFromTld");
      getUriFromTld = "String uri = getUriFromTld(url.toString(), stream);";
    } catch (NotFoundException ignore) {
    }

    if (getUriFromTld == null) {
      try {
        CtMethod m = ctClass.getDeclaredMethod("scanTld");
        // The local is declared with scanTld's own return type, so the fragment compiles whatever
        // class that method returns; name is the path relative to META-INF.
        getUriFromTld = m.getReturnType().getName()
          + " tldInfo = scanTld(name, null, stream);"
          + "String uri = tldInfo != null ? tldInfo.getUri() : null;";
      } catch (NotFoundException ignore) {
      }
    }

    if (getUriFromTld == null) {
      try {
        ctClass.getDeclaredMethod("tldScanStream");
        // Reads the body of the <uri> child of the parsed TLD; a missing element or empty body
        // leaves uri null, so nothing is registered.
        final String constructorArgs = getParserUtilsConstructorArgs(cp);
        getUriFromTld =
          "String uri = null;"
            + "TreeNode tld = new ParserUtils(" + constructorArgs + ").parseXMLDocument(url.toString(), stream);"
            + "TreeNode uriNode = tld.findChild(\"uri\");"
            + "if (uriNode != null) {"
            + "  String body = uriNode.getBody();"
            + "  if (body != null)"
            + "    uri = body;"
            + "}";
      } catch (NotFoundException ignore) {
      }
    }

    if (getUriFromTld == null && JavassistUtil.hasDeclaredMethod(ctClass, "parseTld")) {
      // Picks the TldResourcePath constructor the runtime has, passing an empty entry name to the
      // two-argument form.
      if (hasTldResourcePathWith2ArgCtor(cp)) {
        getUriFromTld = "String uri = this.tldParser.parse(new org.apache.tomcat.util.descriptor.tld.TldResourcePath(file.toURI().toURL(), \"\")).getUri();";
      } else {
        getUriFromTld = "String uri = this.tldParser.parse(new org.apache.tomcat.util.descriptor.tld.TldResourcePath(file.toURI().toURL())).getUri();";
      }
    }
    // _scanDir reads the context field directly rather than through getRebelServletContext.
    final String servletContextField = getContextFieldName(ctClass);
    // Depth-first walk that returns plain files only; when listFiles returns null, because the
    // path is not a directory or cannot be read, the result is an empty list rather than an error.
    ctClass.addMethod(CtNewMethod.make(
      "  private List jrListFilesRecursively(File file) {" +
      "    ArrayList entries = new ArrayList();    " +
      "    File[] files = file.listFiles();        " +
      "    if (files == null)     return entries;" +
      "    for (int i = 0; i < files.length; i++) {" +
      "       File f = files[i];               " +
      "       if (f.isDirectory()) {              " +
      "         entries.addAll(jrListFilesRecursively(f));" +
      "       } else {                            " +
      "          entries.add(f);                  " +
      "       }                                   " +
      "    }" +
      "    return entries;                        " +
      "  }" +
      "  ", ctClass));
    // Does nothing unless dir has a META-INF directory. For each .tld file, name is cut from
    // META-INF onward, so /src/res/META-INF/tags/a.tld gives META-INF/tags/a.tld. The URI is
    // registered against dir, the source root, not against the file. A failure on one file is
    // logged and the loop moves on, and the stream is closed in finally either way.
    String scanDirMethod = "private void " + scanDir + "(URL url, File dir) {" +
      "  Logger log = LoggerFactory.getLogger(\"Jasper\");" +
      "  File metaInf = new File(dir, \"META-INF\");" +
      "  if (!metaInf.isDirectory()) return;" +
      "  List filesList = jrListFilesRecursively(metaInf);" +
      "  File[] files = (File[])filesList.toArray(new File[filesList.size()]);" +
      "  for (int i = 0; i < files.length; i++) {" +
      "    File file = files[i];" +
      "    if (file.getName().endsWith(\".tld\")) {" +
      "      InputStream stream = null;" +
      "      try {" +
      "        String name = file.getPath().substring(file.getPath().indexOf(\"META-INF\"));" +
      "        stream = new BufferedInputStream(new FileInputStream(file));" +
      getUriFromTld +
      "        if (uri != null) {" +
      "           log.info(\"Tag library '{}' found at '{}'.\", uri, file);" +
      "           " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(this." + servletContextField + ").register(uri, dir);" +
      "        }" +
      "      } catch (Throwable t) {" +
      "         log.error(\"Could not scan Tag library at '{}':\", file, t);" +
      "      }" +
      "      finally {" +
      "        try { if (stream != null) stream.close(); }" +
      "        catch (Throwable t) {}" +
      "      }" +
      "    }" +
      "  }" +
      "}";
    ctClass.addMethod(CtNewMethod.make(scanDirMethod, ctClass));
  }

  /**
   * Returns "false" when ParserUtils has a constructor taking a boolean and "" otherwise, so the
   * generated new ParserUtils(...) calls the boolean or the no-argument constructor; a missing
   * ParserUtils class also gives "".
   */
  private String getParserUtilsConstructorArgs(ClassPool cp) {
    try {
      CtClass parserClass = cp.getCtClass("org.apache.jasper.xmlparser.ParserUtils");
      parserClass.getDeclaredConstructor(new CtClass[]{
        cp.getCtClass(boolean.class.getName()),
        });
      return "false";
    } catch (NotFoundException ignore) {
      return "";
    }
  }

  /**
   * True when TldResourcePath has a (URL, String) constructor, which selects the two-argument form
   * in genScanDirMethod.
   */
  private boolean hasTldResourcePathWith2ArgCtor(ClassPool cp) {
    return JavassistUtil.hasDeclaredConstructor(cp, "org.apache.tomcat.util.descriptor.tld.TldResourcePath",
      new String[]{URL.class.getName(), String.class.getName()});
  }

  /**
   * Applies only to a tldScanJar(JarURLConnection) method; otherwise it returns before generating
   * anything.
   */
  private void processTldScanJar(final ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod scanJar = null;
    try {
      scanJar = ctClass.getDeclaredMethod("tldScanJar",
        cp.get(new String[]{
          JarURLConnection.class.getName()
        }));
    } catch (NotFoundException e) {
      return;
    }

    genScanDirMethod(ctClass, cp);

    // jarPath holds the local path of the scanned jar for the calls rewritten below; it stays null
    // when the connection or its jar file cannot be resolved.
    scanJar.addLocalVariable("jarPath", cp.get(String.class.getName()));
    // Before the original body runs, the jar's rebel.xml source directories are scanned so their
    // TLDs are registered as well; errors are logged and the jar scan continues.
    scanJar.insertBefore("{" +
      "  jarPath = null;" +
      "  File jarFile = null;" +
      "  if ($1 != null)" +
      "    jarFile = ResourceUtils.getFile($1.getJarFileURL());" +
      "  if (jarFile != null) {" +
      "    jarPath = jarFile.getPath();" +
      "    try {" +
      "      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jarFile);" +
      "      if (sources != null) {" +
      "        for (int i = 0; i < sources.length; i++) {" +
      "          RebelSource source = sources[i];" +
      "          File dir = source.getDir();" +
      "          _scanDir(dir.toURI().toURL(), dir);" +
      "        }" +
      "      }" +
      "    }" +
      "    catch (Throwable t) {" +
      "      LoggerFactory.getLogger(\"Jasper\").error(t);" +
      "    }" +
      "  }" +
      "}");

    // Replaces reads of jar entries so that an entry is served from exploded sources when the util
    // has it. The replacement reads a name jarConn, which must be visible inside tldScanJar. A
    // missing context or entry name, or a null stream from the util, falls back to the original
    // call.
    scanJar.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String className = m.getClassName();
        String methodName = m.getMethodName();
        if ("org.apache.tomcat.util.scan.Jar".equals(className)
          && "getEntryInputStream".equals(methodName)) {
          m.replace("{" +
            "  URL url = jarConn.getURL();" +
            "  String entryName = $0.getEntryName();" +
            "  RebelServletContext context = this.getRebelServletContext();" +
            "  ExplodedTagLibraryUtil eu = context != null ? ExplodedTagLibraryUtil.getInstance(context) : null;" +
            "  if (eu != null && entryName != null) {" +
            "    $_ = eu.getInputStream(url, entryName );" +
            "  }" +
            "  else {" +
            "    $_ = $proceed($$);" +
            "  }" +
            "  if ($_ == null) {" +
            "    $_ = $proceed($$);" +
            "  }" +
            "}");
        }
      }
    });

    // Copies tldScanStream as __tldScanStream with a new leading String parameter, so the copy can
    // know which jar it is reading while the original stays unchanged. After insertParameter, $1
    // in the copy is that jar path.
    CtMethod scanStream = ctClass.getDeclaredMethod("tldScanStream");
    CtMethod copyMethod = CtNewMethod.copy(scanStream, "__tldScanStream", ctClass, null);
    copyMethod.insertParameter(cp.get(String.class.getName()));
    copyMethod.addLocalVariable("jarPath", cp.get(String.class.getName()));
    copyMethod.insertBefore("jarPath = $1;");

    // Inside the replaced put, $1 is the put's own first argument, the URI key, so each stored
    // mapping is also registered against jarPath.
    copyMethod.instrument(new ExprEditor() {
      public void edit(final MethodCall m) throws CannotCompileException {
        final String name = m.getMethodName();
        if ("put".equals(name)) {
          m.replace("$_ = $proceed($$);"
            // Store the URI - Jar mapping
            + ExplodedTagLibraryUtil.class.getName() + ".getInstance(getRebelServletContext()).register((String) $1, jarPath);");
        }
      }
    });
    // The copy has to be added before the next instrument pass, because the replacement there
    // calls it.
    ctClass.addMethod(copyMethod);

    // Redirects the calls in tldScanJar so that tldScanStream(a, b, c) becomes
    // __tldScanStream(jarPath, a, b, c).
    scanJar.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("tldScanStream".equals(m.getMethodName())) {
          m.replace("{" +
            "  __tldScanStream(jarPath, $1, $2, $3);" +
            "}");
        }
      }
    });
  }

  /**
   * Applies only to parseTld(TldResourcePath); the hook runs before parsing and scans the
   * rebel.xml sources of the jar behind the resource URL, logging any failure.
   */
  private void processParseTld(final ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod parseTld = null;
    try {
      parseTld = ctClass.getDeclaredMethod("parseTld",
        cp.get(new String[]{
          "org.apache.tomcat.util.descriptor.tld.TldResourcePath"
        }));
    } catch (NotFoundException e) {
      return;
    }

    genScanDirMethod(ctClass, cp);

    parseTld.insertBefore("{" +
      "  File jarFile = null;" +
      "  if ($1 != null && $1.getUrl() != null)" +
      "    jarFile = ResourceUtils.getFile($1.getUrl());" +
      "  if (jarFile != null) {" +
      "    try {" +
      "      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jarFile);" +
      "      if (sources != null) {" +
      "        for (int i = 0; i < sources.length; i++) {" +
      "          RebelSource source = sources[i];" +
      "          File dir = source.getDir();" +
      "          _scanDir(dir.toURI().toURL(), dir);" +
      "        }" +
      "      }" +
      "    }" +
      "    catch (Throwable t) {" +
      "      LoggerFactory.getLogger(\"Jasper\").error(t);" +
      "    }" +
      "  }" +
      "}");

    parseTld.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("parse".equals(methodName)) {
          // After each parse the returned URI is registered against the file path of the parsed
          // resource's URL. A null URI, or a URL with no local file, is skipped.
          m.replace("{" +
            "  $_ = $proceed($$);" +
            "  String uri = $_.getUri();" +
            "  File jarFile = ResourceUtils.getFile($1.getUrl());" +
            "  if (uri != null && jarFile != null) {" +
            "    " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(getRebelServletContext()).register(uri, jarFile.getPath());" +
            "  }" +
            "}");
        }
      }
    });
  }

  /*
   * hand the JR servlet context to the tldParser field after construction
   */
  private void giveTldParserAccessToServletContext(CtClass ctClass) throws CannotCompileException {
    // Only constructors that call super get the hook, which skips constructors that delegate with
    // this(...) and so avoids running it twice on one object. It runs after the body so that
    // tldParser is already assigned. The cast relies on the parser's class implementing
    // RebelServletContextHolder.
    if (!JavassistUtil.hasDeclaredField(ctClass, "tldParser"))
      return;
    for (CtConstructor tldScannerConstructor : ctClass.getConstructors()) {
      if (tldScannerConstructor.callsSuper()) {
        tldScannerConstructor.insertAfter("{" +
          "  ((RebelServletContextHolder) this.tldParser).setRebelServletContext(this.getRebelServletContext());" +
          "}");
      }
    }
  }

  /**
   * The generated source depends on the ParserUtils constructor and the TldResourcePath
   * constructor found in the pool, so both go into the cache key; for example a boolean
   * ParserUtils constructor and a two-argument TldResourcePath give "false|true".
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.withKey(getParserUtilsConstructorArgs(cp) + '|' + hasTldResourcePathWith2ArgCtor(cp));
  }
}
