/*
 * Weaves the tag file loader's visit method so that tag files served from exploded directories
 * become page dependencies and take their timestamps and URLs from the directory. Code inserted
 * before visit's body resolves the tag's library URI and path through ExplodedTagLibraryUtil and
 * adds the file URL, prefixed with jr:, to pageInfo. Inside visit, Jar.getLastModified and
 * Jar.getURL calls prefer the directory file, a null ZipEntry's time becomes -1, and two-argument
 * addDependant calls carrying -1 are dropped. Whether PageInfo has addDependant(String, Long)
 * decides both the inserted variant and the caching key.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class TagFileLoaderVisitorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // importPackage given a class name imports just that class.
    cp.importPackage(File.class.getName());
    cp.importPackage(URL.class.getName());
    cp.importPackage(ResourceUtils.class.getName());

    CtMethod ctMethod = ctClass.getDeclaredMethod("visit");
    // Chooses which of two source variants is inserted; exactly one of the conditional strings
    // below is non-empty, and that one closes the braces.
    boolean tomcat7017plus = isTomcat7017plus(cp);
    JavassistUtil.importSignatureUsedPackage(cp, ctMethod.getParameterTypes()[0].getDeclaredMethod("getTagFileInfo"));
    // Runs before visit's body and skips tag files without TagFileInfo. Example: URI urn:t mapped
    // to /work/t and tag path /META-INF/tags/a.tag give a dependant named
    // jr:file:/work/t/META-INF/tags/a.tag, which also carries the file's lastModified when
    // PageInfo has the newer form.
    ctMethod.insertBefore("{" +
        "  TagFileInfo tagFileInfo = $1.getTagFileInfo();" +
        "  if (tagFileInfo != null) {" +
        "    RebelServletContext sc = (RebelServletContext) this.compiler.getCompilationContext().getServletContext();" +
        "    String tagFilePath = tagFileInfo.getPath();" +
        "    String uri = tagFileInfo.getTagInfo().getTagLibrary().getURI();" + 
        "    URL u = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(sc).getUrl(uri, tagFilePath);" + 
        (tomcat7017plus ? 
        "    if (u != null) {" +
        "      Long lastModified = new Long(" + ResourceUtils.class.getName() + ".getFile(u).lastModified());" +
        "      $0.pageInfo.addDependant(\"" + ExplodedTagLibraryUtil.JR_URL_PREFIX +  "\" + u.toExternalForm(), lastModified);" +
        "    }" +
        "  }" + 
        "}" : "") +
        (!tomcat7017plus ? 
        "    if (u != null) {" +
        "      $0.pageInfo.addDependant(\"" + ExplodedTagLibraryUtil.JR_URL_PREFIX +  "\" + u.toExternalForm());" +
        "    }" +
        "  }" + 
        "}" : "") 
        );
    
    redirectJarAccessesInVisitMethod(ctMethod);
    
  }  
  
  private void redirectJarAccessesInVisitMethod(CtMethod ctMethod) throws CannotCompileException {
    ctMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {

          String methodName = methodCall.getMethodName();
          String className = methodCall.getClassName();
          // Uses the exploded file's timestamp when ExplodedTagLibraryUtil maps the JAR and entry
          // to an existing file; otherwise the original Jar.getLastModified runs.
          if (("org.apache.tomcat.util.scan.Jar".equals(className) || "org.apache.tomcat.Jar".equals(className)) && "getLastModified".equals(methodName)) {
            methodCall.replace( 
                "{" +
                "  RebelServletContext sc = (RebelServletContext) this.compiler.getCompilationContext().getServletContext();" + 
                "  URL _url = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(sc).getUrl($0.getJarFileURL(), $1);" +
                "  if (_url != null) {" +
                "    File file = " + ResourceUtils.class.getName() + ".getFile(_url);" +
                "    if (file.exists()) {" +
                "      $_ = file.lastModified();" +
                "    }" +
                "    else{" +
                "      $_ = $proceed($$);" +
                "    }" +
                "  }" +
                "  else {" +
                "    $_ = $proceed($$);" +
                "  }" +
                "}" );
          } else if ("java.util.zip.ZipEntry".equals(className) && "getTime".equals(methodName)) {
            // A null ZipEntry yields -1 instead of a NullPointerException, and the addDependant
            // rule below then drops that value.
            methodCall.replace("{" +
                "  if(null != $0) {" +
                "    $_ = $proceed($$);" +
                "  } else {" +
                "    $_ = -1L;" + //assume entry is not in use if it is null, skip the calculations with deletion flag
                "  }" +
                "}");
          } else if ("org.apache.jasper.compiler.PageInfo".equals(className) && "addDependant".equals(methodName)) {
            //must not proceed if lastModified == -1
            try {
              // Only the two-argument form is guarded, because the one-argument form carries no
              // timestamp to test. $2 is the Long, and an exact -1 skips the call.
              int numberOfParameters = methodCall.getMethod().getParameterTypes().length;
              if (numberOfParameters >= 2) {
                methodCall.replace("{" +
                    "  if($2.intValue() != -1) {" +
                    "    $proceed($$);" +
                    "  }" +
                    "}");
              }
            } catch (NotFoundException nfe) {
              //method not resolvable, leave the call as is
            }
          } else if (("org.apache.tomcat.util.scan.Jar".equals(className) || "org.apache.tomcat.Jar".equals(className)) && "getURL".equals(methodName)) {
            //prefer the URL from the exploded directory over the JAR entry URL
            methodCall.replace( 
                "  RebelServletContext sc = (RebelServletContext) this.compiler.getCompilationContext().getServletContext();" + 
                "  URL _url = " + ExplodedTagLibraryUtil.class.getName() + ".getInstance(sc).getUrl($0.getJarFileURL(), $1);" +
                "  if (_url != null) {" +
                "    $_ = _url.toExternalForm();" +
                "  }" +
                "  if ($_ == null) {" +
                "    $_ = $proceed($$);" +
                "  }" );
          }
      }
    });
  }
  /**
   * True only when PageInfo declares addDependant(String, Long); a missing class or method throws
   * NotFoundException and gives false.
   */
  private static boolean isTomcat7017plus(ClassPool cp) {    
    try {
      CtClass pageInfo = cp.get("org.apache.jasper.compiler.PageInfo");
      pageInfo.getDeclaredMethod("addDependant", cp.get(new String[]{"java.lang.String", "java.lang.Long"}));
      return true;
    } catch (NotFoundException ignore) {
      // no PageInfo.addDependant(String, Long)
      return false;
    }
  }

  /**
   * Keys cached output on that flag so that bytecode woven for one PageInfo form is not reused for
   * the other.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(isTomcat7017plus(cp));
  }
}
