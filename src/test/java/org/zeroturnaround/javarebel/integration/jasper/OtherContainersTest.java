/*
 * Loads classes of Equinox's JSP bundle and of GlassFish's WASP engine into a child of the test's
 * loader, so the host agent in this JVM patches them as they are defined. hostLines captures what
 * the host prints while that loading runs, and the tests look for its "patched" lines in the
 * capture. The Equinox test also calls getResource on the patched adaptor to check that a file in
 * a rebel.xml directory is found before the bundle's own entry.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.reflect.ReflectionFactory;

/**
 * J11: classes of Equinox's and GlassFish's JSP engines, defined in a loader of the test's under
 * the host that runs in this JVM.
 */
public class OtherContainersTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A loader over these jars of target/other-containers (and of target/tomcat9, for "tomcat9"),
   * beside the plug-in and the host.
   */
  private URLClassLoader loader(String... jars) throws Exception {
    List<URL> urls = new ArrayList<URL>();
    for (String jar : jars) {
      // "tomcat9" stands for every file in target/tomcat9; any other name is one jar in
      // target/other-containers, e.g. "osgi.core-8.0.0" gives
      // target/other-containers/osgi.core-8.0.0.jar.
      File[] files = jar.equals("tomcat9") ? new File("target/tomcat9").listFiles() : new File[] { new File("target/other-containers", jar + ".jar") };
      for (File file : files) {
        urls.add(file.toURI().toURL());
      }
    }
    // The parent is the test's loader, so the plug-in's and the host's classes are shared, while
    // the container classes are defined by this loader.
    return new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
  }

  /**
   * The host's lines printed while the action runs.
   */
  private static String hostLines(Callable<?> action) throws Exception {
    // System.out is swapped only while the action runs, because the host prints there; finally
    // puts it back even when the action throws.
    PrintStream out = System.out;
    ByteArrayOutputStream lines = new ByteArrayOutputStream();
    System.setOut(new PrintStream(lines, true));
    try {
      action.call();
    } finally {
      System.setOut(out);
    }
    // The captured lines are echoed afterwards so they still appear in the test's output.
    System.out.print(lines);
    return lines.toString();
  }

  @Test
  public void equinoxAdaptorFindsResourcesInRebelXmlDirectoriesBeforeTheBundle() throws Exception {
    File rebelDir = tmp.newFolder();
    Host.write(rebelDir, "web/page.jsp", "from the rebel.xml directory");
    File bundleDir = tmp.newFolder();
    Host.write(bundleDir, "web/page.jsp", "from the bundle");
    Host.write(bundleDir, "web/other.jsp", "from the bundle only");
    File bundleClassPath = tmp.newFolder();
    Host.write(bundleClassPath, "rebel.xml", "<application><classpath><dir name=\"" + rebelDir + "\"/></classpath></application>");
    // The parent is null, so the bundle's getResources finds only the folder holding rebel.xml.
    final URLClassLoader bundleLoader = new URLClassLoader(new URL[] { bundleClassPath.toURI().toURL() }, null);

    final URLClassLoader loader = loader("org.eclipse.equinox.jsp.jasper-1.1.700", "osgi.core-8.0.0", "tomcat9");
    Class<?> bundleType = loader.loadClass("org.osgi.framework.Bundle");
    // getResources is answered from the rebel.xml folder. findEntries joins its two arguments
    // under bundleDir, so "/web" and "page.jsp" give bundleDir/web/page.jsp, and it returns null
    // when no such file exists. hashCode and equals go by identity because the default null cannot
    // become the int or boolean they return.
    Object bundle = Proxy.newProxyInstance(loader, new Class[] { bundleType }, (proxy, method, args) -> {
      switch (method.getName()) {
      case "getResources":
        return bundleLoader.getResources((String) args[0]);
      case "findEntries":
        File entry = new File(bundleDir, args[0] + "/" + args[1]);
        return entry.exists() ? Collections.enumeration(Collections.singletonList(entry.toURI().toURL())) : null;
      case "hashCode":
        return System.identityHashCode(proxy);
      case "equals":
        return proxy == args[0];
      default:
        return null;
      }
    });
    // A one-element array lets the lambda hand the adaptor out; the result of the Callable is not
    // used by hostLines.
    Object[] adaptor = new Object[1];
    // The servlet and adaptor classes are first loaded inside this action, so their patch lines
    // fall into the capture.
    String lines = hostLines(() -> {
      Class<?> servletType = loader.loadClass("org.eclipse.equinox.jsp.jasper.JspServlet");
      // Its constructor needs the bundle's activator started in a framework: the fields are set instead.
      Object servlet = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(servletType, Object.class.getDeclaredConstructor()).newInstance();
      Field bundleField = servletType.getDeclaredField("bundle");
      bundleField.setAccessible(true);
      bundleField.set(servlet, bundle);
      Field pathField = servletType.getDeclaredField("bundleResourcePath");
      pathField.setAccessible(true);
      pathField.set(servlet, "/web");
      Class<?> adaptorType = loader.loadClass("org.eclipse.equinox.jsp.jasper.JspServlet$ServletContextAdaptor");
      // The adaptor is an inner class, so its constructor takes the enclosing servlet first; null
      // is passed as the wrapped ServletContext.
      Constructor<?> constructor = adaptorType.getDeclaredConstructor(servletType, loader.loadClass("javax.servlet.ServletContext"));
      constructor.setAccessible(true);
      return adaptor[0] = constructor.newInstance(servlet, null);
    });
    assertTrue(lines, lines.contains("[host] patched org.eclipse.equinox.jsp.jasper.JspServlet$ServletContextAdaptor with "));
    Method getResource = adaptor[0].getClass().getMethod("getResource", String.class);
    getResource.setAccessible(true);
    // page.jsp exists in both folders, and the copy from the rebel.xml directory is the one
    // returned.
    assertEquals(new File(rebelDir, "web/page.jsp").toURI().toURL(), getResource.invoke(adaptor[0], "/page.jsp"));
    // other.jsp exists only under the bundle, so the lookup goes on to the bundle's findEntries.
    assertEquals(new File(bundleDir, "web/other.jsp").toURI().toURL(), getResource.invoke(adaptor[0], "/other.jsp"));
  }

  @Test
  public void waspClassesTakeTheirProcessors() throws Exception {
    final String[] names = { "org.glassfish.wasp.servlet.WaspLoader", "org.glassfish.wasp.compiler.JspRuntimeContext", "org.glassfish.wasp.servlet.JspServlet",
        "org.glassfish.wasp.servlet.JspServletWrapper", "org.glassfish.wasp.JspCompilationContext", "org.glassfish.wasp.compiler.Compiler",
        "org.glassfish.wasp.EmbeddedServletOptions", "org.glassfish.wasp.runtime.TldScanner", "org.glassfish.wasp.compiler.TagLibraryInfoImpl",
        "org.glassfish.wasp.compiler.JspUtil", "org.glassfish.wasp.compiler.TagFileProcessor$TagFileLoaderVisitor",
        "org.glassfish.wasp.compiler.TagFileProcessor", "org.glassfish.wasp.compiler.DefaultErrorHandler" };
    // The Jakarta servlet, JSP and EL API jars supply the types the WASP classes refer to, so
    // those classes can be loaded and initialized.
    final URLClassLoader loader = loader("wasp-3.1.0", "jakarta.servlet-api-6.0.0", "jakarta.servlet.jsp-api-3.1.0", "jakarta.el-api-5.0.0");
    String lines = hostLines(() -> {
      for (String name : names) {
        // With initialize true, the static initializers run as well, so a patch that broke one
        // would throw here.
        Class.forName(name, true, loader);
      }
      return null;
    });
    for (String name : names) {
      assertTrue(name + " in\n" + lines, lines.contains("[host] patched " + name + " with "));
    }
    // Beyond the patch line for each class, no processor may report an error.
    assertFalse(lines, lines.contains("[host] error patching"));
  }
}
