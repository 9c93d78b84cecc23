/*
 * Rewrites a Jasper JSP compilation context class with Javassist so that a JSP whose resource URL
 * uses the jndi protocol is served from its real file on disk, and so that tag files and tag
 * libraries packed in jars can be read from exploded directories registered with
 * ExplodedTagLibraryUtil. process adds fields and implements JspCompilationContextExtra, then
 * registers tag library jars from the constructors, then rewrites getResource, getLastModified,
 * getResourceAsStream and getRealPath. __redefineJspLocation fills the shared per-instance state
 * __replace, __jspRealPath, __jspFile and __jspURL, which the later patches read. It is run after
 * every constructor and before getJspLastModified and getLastModified.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.ExplodedTagLibraryUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JspCompilationContextCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final String CATALINA_TAG_LIBRARY_INFO_CLASS = "org.apache.catalina.deploy.jsp.TagLibraryInfo";
  private static final String JASPER_TAG_LIBRARY_INFO_CLASS = "org.apache.jasper.deploy.TagLibraryInfo";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // An interface has no constructors or method bodies to patch, so it is left as loaded.
    if (ctClass.isInterface()) {
      return; // Nothing to do.

    }
    // import class
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.util.jar");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // __replace is true while the JSP is redirected to the local file described by __jspRealPath,
    // __jspFile and __jspURL; LOG is used only by the injected code.
    ctClass.addField(CtField.make("private static final Logger LOG = LoggerFactory.getLogger(\"Jasper\");", ctClass));
    ctClass.addField(CtField.make("private boolean __replace;", ctClass));
    ctClass.addField(CtField.make("private String __jspRealPath;", ctClass));
    ctClass.addField(CtField.make("private File __jspFile;", ctClass));
    ctClass.addField(CtField.make("private URL __jspURL;", ctClass));

    // Must run before processResources, whose snippets call __redefineJspLocation and use LOG and
    // would not compile without them.
    implementJspCompilationContextExtra(cp, ctClass);

    // Register exploded directories for tag library jars.
    processJbossTagLibraries(cp, ctClass);

    // A failure here is logged and swallowed, so the class still loads; edits already applied to
    // ctClass before the failure stay in place.
    try {
      processResources(ctClass);
    } catch (Throwable t) {
      LoggerFactory.getLogger("Jasper").error(t);
    }
  }

  private void processJbossTagLibraries(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Null means neither TagLibraryInfo class is in the pool, and the constructor patch is
    // skipped.
    String tagLibraryInfo = tagLibraryInfo(cp, ctClass);
    if (tagLibraryInfo == null) {
      LoggerFactory.getLogger("Jasper").debug("Won't patch JspCompilationContext, TagLibraryInfo not found. (Not JBoss)");
      return; // No Jboss libs found

    }
    // Only constructors that call super rather than this(...) are patched, so the registration
    // block runs once per object even when constructors delegate.
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      if (constructors[i].callsSuper()) {
        // For each URI in jspTagLibraries that is not yet a registered jar URI and whose location
        // ends in .jar with a non-null path, the jar's real path is searched against RebelSource
        // dirs: the first dir that accepts the path and contains it is registered for the URI. The
        // jar path is then registered too, whether or not a dir matched. Example: location
        // /WEB-INF/lib/tags.jar with path META-INF/x.tld registers a dir holding META-INF/x.tld,
        // then the jar's real path.
        constructors[i].insertAfter("{" +
                "  if (this.jspTagLibraries != null) {" +
                "     " + ExplodedTagLibraryUtil.class.getName() + " eu = " + ExplodedTagLibraryUtil.class.getName()
                + ".getInstance(getServletContext());" +
                "     for (Iterator i = this.jspTagLibraries.keySet().iterator(); i.hasNext(); ) {" +
                "       String uri = (String) i.next();" +
                "       if (eu.hasJarURI(uri))" +
                "         continue;" +
                "       " + tagLibraryInfo + " tlibInfo = (" + tagLibraryInfo + ") this.jspTagLibraries.get(uri);" +
                "       String location = tlibInfo.getLocation();" +
                "       String path = tlibInfo.getPath();" +
                "       if (location != null && location.endsWith(\".jar\") && path != null) {" +
                "         String jarPath = getServletContext().getRealPath(location);" +
                "         if (jarPath != null) {" +
                "           File file = new File(jarPath);" +
                "           RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);" +
                "           if (sources != null) {" +
                "             for (int i = 0; i < sources.length; i++) {" +
                "               RebelSource rs = sources[i];" +
                "               if (!rs.acceptPath(path))" +
                "                 continue;" +
                "               File dir = rs.getDir();" +
                "               if (new File(dir, path).exists()) {" +
                "                 eu.register(uri, dir);" +
                "                 break;" +
                "               }" +
                "             }" +
                "           }" +
                "           eu.register(uri, jarPath);" +
                "         }" +
                "       }" +
                "     }" +
                "  }" +
                "}");
      }
    }
  }

  /**
   * Get TagLibraryInfo class name, either the catalina or the org.apache.jasper one.
   */
  private String tagLibraryInfo(ClassPool cp, CtClass ctClass) {
    // The Catalina class is chosen only when ctClass declares jspTagLibraries and that class is in
    // the pool; any NotFoundException from either check falls back to the Jasper class, and null
    // is returned if that is also missing.
    try {
      ctClass.getDeclaredField("jspTagLibraries");
      cp.get(CATALINA_TAG_LIBRARY_INFO_CLASS); // Check if the class exists.

      return CATALINA_TAG_LIBRARY_INFO_CLASS;
    } catch (NotFoundException e) {
      // Field or class not found, try the jasper class
      try {
        cp.get(JASPER_TAG_LIBRARY_INFO_CLASS); // Check if class exists.

        return JASPER_TAG_LIBRARY_INFO_CLASS;
      } catch (NotFoundException e1) {
        // Neither class found
        return null;
      }
    }
  }

  private void implementJspCompilationContextExtra(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The accessors hand out the patched class's own context, rctxt and jspCompiler fields through
    // the JspCompilationContextExtra interface.
    ctClass.addInterface(cp.get(JspCompilationContextExtra.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public RebelServletContext __getServletContext() {" +
            "  return (RebelServletContext) context;" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Object __getRuntimeContext() {" +
            "  return rctxt;" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Object __getCompiler() {" +
            "  return jspCompiler;" +
            "}", ctClass));
    // Returns true only when the redirect state changes. A jndi URL with an existing real file
    // that differs from __jspRealPath, or is not yet replaced, stores that file and returns true;
    // the same path again returns false. A null real path only logs. A non-jndi or null URL clears
    // __replace and returns true if it was set. Any Throwable is logged and gives false. Example:
    // the first call for /index.jsp resolving to an existing /app/index.jsp returns true, the next
    // one false.
    ctClass.addMethod(CtNewMethod.make("public boolean __redefineJspLocation() {" +
            "  try {" +
            "    URL url = this.context.getResource(this.jspUri);" +
            "    if (url != null && \"jndi\".equals(url.getProtocol())) {" +
            "      String realPath = this.context.getRealPath(this.jspUri);" +
            "      File file = null;" +
            "      if (realPath == null) {" +
            "        LOG.debug(\"No real path found for \" + url + \" (\" + this.jspUri + \")\");" +
            "      }" +
            "      else if ((file = new File(realPath)).exists() && (!realPath.equals(__jspRealPath) || !__replace)) {" +
            "        URL newURL = file.toURI().toURL();" +
            "        __replace = true;" +
            "        __jspRealPath = realPath;" +
            "        __jspFile = file;" +
            "        __jspURL = newURL;" +
            "        LOG.debug(\"Replaced \" + url + \" with \" + newURL + \" (\" + this.jspUri + \")\");" +
            "        return true;" +
            "      }" +
            "     } else {" +
            "      if (__replace) {" +
            "        __replace = false;" +
            "        return true;" +
            "      }" +
            "      __replace = false;" +
            "    }" +
            "  } catch (Throwable t) {" +
            "    LOG.error(t);" +
            "  }" +
            "  return false;" +
            "}", ctClass));
  }

  private void processResources(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Redirect tag file lookups from jar files to their exploded directories
    final CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Resolves the JSP location as soon as each context object is built, so the later patches
      // see __replace already set.
      constructors[i].insertAfter("__redefineJspLocation();");
    }

    try {
      // Refreshes the location before the JSP timestamp is read; a class without this method is
      // only noted at debug level.
      ctClass.getDeclaredMethod("getJspLastModified").insertBefore("__redefineJspLocation();");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Jasper").debug("No getJspLastModified");
    }

    try {
      // getLastModified takes a path argument, so the location is refreshed only when that path is
      // this JSP's own URI.
      ctClass.getDeclaredMethod("getLastModified").insertBefore("if (this.jspUri.equals($1)) " + "  __redefineJspLocation();");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Jasper").debug("No getLastModified");
    }

    // Unlike the methods above, getResource is required; its NotFoundException reaches the catch
    // in process.
    final CtMethod getResource = ctClass.getDeclaredMethod("getResource");

    // A redirected JSP URI returns the cached URL, or null once the file is gone. A path carrying
    // JR_URL_PREFIX has the prefix cut off and becomes a URL. A path starting with jar:/ and
    // containing .jar!/ is cut from index 4 up to !/, so jar:/lib/t.jar!/META-INF/a.tag becomes
    // /lib/t.jar before the original body runs.
    getResource.insertBefore("{" +
            "  if (__replace && this.jspUri.equals($1)) {" +
            "    return __jspFile.exists() ? __jspURL : null;" +
            "  }" +

            "  if ($1.startsWith(\"" + ExplodedTagLibraryUtil.JR_URL_PREFIX + "\")) {" +
            "    return new URL($1.substring(" + ExplodedTagLibraryUtil.JR_URL_PREFIX.length() + "));" +
            "  }" +

            // JBoss
            "  if ($1.startsWith(\"jar:/\") && $1.indexOf(\".jar!/\") != -1) {" +
            "    $1 = $1.substring(4, $1.indexOf(\"!/\"));" +
            "  }" +
            "}");

    // When the original lookup of a /META-INF/tags path yields null, it is retried through the
    // servlet context with the canonical form of res.
    getResource.insertAfter("{" +
            // res is a local variable of the original getResource method
            // example url /META-INF/tags/...
            "  if ($_ == null && $1.startsWith(\"/META-INF/tags\")) {" +
            "    $_ = this.context.getResource(canonicalURI(res));" +
            "  }" +
            "}");

    // Any failure, or no exploded directory, yields jarUrl's own external form, the same string
    // the original call would give. The jar's path is the key ExplodedTagLibraryUtil keeps for a
    // JarFile, so the jar is not opened.
    ctClass.addMethod(CtNewMethod.make("public String __getRebelTagFileDir(URL jarUrl) {" +
            "  try {" +
            "    URL jarFileUrl = ResourceUtils.extractJarFileURL(jarUrl);" +
            "    File jarFile = ResourceUtils.getFile(jarFileUrl);" +
            "    if (jarFile != null && jarFile.exists()) {" +
            "      File f = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(getServletContext()).getDirectory(jarFile.getPath());" +
            "      if (f != null) {" +
            "        String result = f.toURI().toURL().toExternalForm();" +
            "        LOG.debug(\"Replaced tag file jar \" + jarUrl + \" with \" + result);" +
            "        return result;" +
            "      }" +
            "    }" +
            "  } catch (Throwable t) {" +
            "    LOG.error(t);" +
            "  }" +
            "  return jarUrl.toExternalForm();" +
            "}", ctClass));

    // Every toExternalForm call in getResource, whatever its receiver, goes through
    // __getRebelTagFileDir, so a jar URL's string form becomes its exploded directory's URL when
    // one is registered.
    ctClass.getDeclaredMethod("getResource").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // example: url.toExternalForm();
        if ("toExternalForm".equals(m.getMethodName())) {
          m.replace("{" +
                  "  $_ = __getRebelTagFileDir($0);" +
                  "}");
        }
      }
    });

    // This second pass runs on the body already changed by the first. If an exploded directory is
    // registered for the receiver's JarFile, the return inside the replacement leaves getResource
    // with the URL of the entry file under that directory; otherwise the original getEntry runs.
    ctClass.getDeclaredMethod("getResource").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // example: mjar.getEntry(...);
        if ("getEntry".equals(m.getMethodName())) {
          m.replace("{" +
                  "  JarFile jarFile = $0.getJarFile();" +
                  "  if (jarFile != null) {" +
                  "      File f = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(getServletContext()).getDirectory(jarFile);" +
                  "      if (f != null) {" +
                  "        LOG.debug(\"Replaced tag file jar \" + jarFile.getName() + \" with \" + f);" +
                  "        return new File(f, $1).toURI().toURL();" +
                  "      }" +
                  "   }" +
                  "   $_ = $proceed($$);" +
                  "}");
        }
      }
    });

    // Each declared method named getLastModified is patched, since getDeclaredMethod would return
    // only one of several overloads.
    final CtMethod[] methods = ctClass.getDeclaredMethods();

    for (int i = 0; i < methods.length; i++) {
      if ("getLastModified".equals(methods[i].getName())) {
        methods[i].instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // example: $jar.getLastModified($uri);
            if ("getLastModified".equals(m.getMethodName())) {

              // Only calls on nested Jar classes
              if (m.getClassName().endsWith(".Jar")) {
                // Only calls on classes whose name ends in .Jar are replaced. When a directory is
                // registered for the jar's URL, the return leaves the enclosing getLastModified
                // with the entry file's lastModified, which File reports as 0 for a missing file;
                // otherwise the original call runs.
                m.replace("{" +
                        "  URL jarUrl = $0.getJarFileURL();" +
                        "  File f = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(getServletContext()).getDirectory(jarUrl);" +
                        "  if (f != null) {" +
                        "    LOG.info(\"Replaced tag file jar \" + jarUrl + \" with \" + f);" +
                        "    return new Long(new File(f, $1).lastModified());" +
                        "  }" +
                        "  $_ = $proceed($$);" +
                        "}");
              }
            }
          }
        });
      }
    }

    // A redirected JSP is streamed from __jspFile, giving null when the file is gone or cannot be
    // opened.
    ctClass.getDeclaredMethod("getResourceAsStream").insertBefore("{" +
            "  if (__replace && this.jspUri.equals($1)) {" +
            "    try {" +
            "      return __jspFile.exists() ? new BufferedInputStream(new FileInputStream(__jspFile)) : null;" +
            "    }" +
            "    catch (IOException e) {" +
            "      LOG.error(e);" +
            "      return null;" +
            "    }" +
            "  }" +
            "}");

    // The redirected JSP reports the real path stored by __redefineJspLocation.
    ctClass.getDeclaredMethod("getRealPath").insertBefore("{" +
            "  if (__replace && this.jspUri.equals($1)) {" +
            "    return __jspRealPath;" +
            "  }" +
            "}");
  }

  /**
   * The cache key is which of the two TagLibraryInfo classes exist, since tagLibraryInfo picks the
   * injected constructor code from that.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{CATALINA_TAG_LIBRARY_INFO_CLASS, JASPER_TAG_LIBRARY_INFO_CLASS});
  }
}
