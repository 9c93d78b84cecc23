/*
 * Declares the plugin that hooks the JSP engine. checkDependencies decides whether it applies to a
 * set of class resources, and preinit registers bytecode processors for the engine classes. Each
 * registration maps one or more fully qualified class names to a processor, so one processor
 * covers the same class under different container packages. The processors come from the resource,
 * scriptlet and tagfile packages plus DefaultErrorHandlerCBP. CompilerCBP builds its logger
 * expression from LOGGER_ID, so log output is grouped under one name.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.jasper.resource.AntCompilerCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.CompilerCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspCompilationContextCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspServletCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspServletOptionsCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspServletServletContextAdaptorCBP;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspServletWrapperCBP;
import org.zeroturnaround.javarebel.integration.jasper.scriptlet.JasperLoaderCBP;
import org.zeroturnaround.javarebel.integration.jasper.scriptlet.JspRuntimeContextCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.JBossTagLibCacheCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.JarFileUrlJarCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.JspUtilCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TagFileLoaderVisitorCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TagFileProcessorCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TagLibraryInfoImplCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TldCacheCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TldLocationsCacheCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TldParserCBP;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TomEEJarScannerCBP;

public class JasperPlugin implements Plugin {

  /**
   * Logger name shared with the processors and used by CompilerCBP's injected logger expression.
   */
  public final static String LOGGER_ID = "Jasper";
  /**
   * This is Java source text, not a logger. It evaluates to the Jasper logger when spliced into
   * injected code that has imported LoggerFactory's package.
   */
  public final static String LOG = "LoggerFactory.getLogger(\"" + LOGGER_ID + "\")";

  public void preinit() {
    // Registers against the class loader that loaded the plugin class itself.
    register(this.getClass().getClassLoader());
  }

  /**
   * Each call pairs class names with one processor instance. Where an array is given, every name
   * in it shares that instance.
   */
  protected void register(ClassLoader cl) {
    Integration i = IntegrationFactory.getInstance();
    // Three loader class names from different engine lines share one JasperLoaderCBP.
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.servlet.JasperLoader", "com.ibm.ws.webcontainer.jsp.servlet.JasperLoader",
        "org.glassfish.wasp.servlet.WaspLoader" }, new JasperLoaderCBP());
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.compiler.JspRuntimeContext", "org.glassfish.wasp.compiler.JspRuntimeContext" }, new JspRuntimeContextCBP());
    i.addIntegrationProcessor(cl, "org.apache.jasper.compiler.TldCache", new TldCacheCBP());
    i.addIntegrationProcessor(cl, "org.apache.tomcat.util.descriptor.tld.TldParser", new TldParserCBP());
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.servlet.JspServlet", "org.glassfish.wasp.servlet.JspServlet" }, new JspServletCBP());
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.servlet.JspServletWrapper", "org.glassfish.wasp.servlet.JspServletWrapper" }, new JspServletWrapperCBP());
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.JspCompilationContext", "org.glassfish.wasp.JspCompilationContext" }, new JspCompilationContextCBP());
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.compiler.Compiler", "org.glassfish.wasp.compiler.Compiler" }, new CompilerCBP());
    i.addIntegrationProcessor(cl, "org.apache.jasper.compiler.AntCompiler", new AntCompilerCBP());
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.EmbeddedServletOptions", "org.glassfish.wasp.EmbeddedServletOptions", "org.jboss.web.tomcat.service.jasper.JspServletOptions" },
        new JspServletOptionsCBP());
    // Four differently named TLD scanning and caching classes share one TldLocationsCacheCBP
    // instance.
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.compiler.TldLocationsCache", "org.apache.jasper.runtime.TldScanner", "org.glassfish.wasp.runtime.TldScanner",
        "org.apache.jasper.servlet.TldScanner" }, new TldLocationsCacheCBP());
    i.addIntegrationProcessor(cl, "org.jboss.web.tomcat.service.jasper.TagLibCache", new JBossTagLibCacheCBP());
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.compiler.TagLibraryInfoImpl", "org.glassfish.wasp.compiler.TagLibraryInfoImpl" }, new TagLibraryInfoImplCBP());
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.compiler.JspUtil", "org.glassfish.wasp.compiler.JspUtil" }, new JspUtilCBP());
    // The nested visitor class is named in binary form with $, not with a dot.
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.compiler.TagFileProcessor$TagFileLoaderVisitor", "org.glassfish.wasp.compiler.TagFileProcessor$TagFileLoaderVisitor" },
        new TagFileLoaderVisitorCBP());
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.compiler.TagFileProcessor", "org.glassfish.wasp.compiler.TagFileProcessor" }, new TagFileProcessorCBP());
    i.addIntegrationProcessor(cl, "org.apache.tomcat.util.scan.JarFileUrlJar", new JarFileUrlJarCBP());
    // Hooks both error handler variants so that JSP and compilation errors reach the Jasper
    // logger.
    i.addIntegrationProcessor(cl, new String[] { "org.apache.jasper.compiler.DefaultErrorHandler", "org.glassfish.wasp.compiler.DefaultErrorHandler" }, new DefaultErrorHandlerCBP());
    // Unlike the others, this registration passes no class loader argument.
    i.addIntegrationProcessor("org.eclipse.equinox.jsp.jasper.JspServlet$ServletContextAdaptor", new JspServletServletContextAdaptorCBP());
    i.addIntegrationProcessor(cl, "org.apache.tomee.loader.TomEEJarScanner", new TomEEJarScannerCBP());
  }

  /**
   * Returns true if the wasp JspServlet is present, or if the org.apache.jasper JspServlet is
   * present and isLiferayOSGIBundle is false. Example: with the Apache servlet and one of the
   * bundle classes both present, the result is false; with only the Apache servlet, it is true.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.glassfish.wasp.servlet.JspServlet") != null || (crs.getClassResource("org.apache.jasper.servlet.JspServlet") != null && !isLiferayOSGIBundle(crs));
  }

  /**
   * Returns true if either of two compiler JspServlet class names under the OSGi web servlet
   * package is found; such bundles are excluded by checkDependencies.
   */
  protected boolean isLiferayOSGIBundle(ClassResourceSource crs) {
    return (crs.getClassResource("com.liferay.portal.osgi.web.servlet.jsp.compiler.JspServlet") != null)
        || (crs.getClassResource("com.liferay.portal.osgi.web.servlet.jsp.compiler.internal.JspServlet") != null);
  }

  public String getId() {
    return "jasper_plugin";
  }

  public String getName() {
    return "Jasper Plugin";
  }

  public String getDescription() {
    return "Allows JSP scriptlets to invoke Java methods added or changed. Also handles removing JSP pages properly.";
  }

  public String getAuthor() {
    // No author or website is reported; both getters return null.
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
