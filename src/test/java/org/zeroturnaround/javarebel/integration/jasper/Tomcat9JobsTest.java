/*
 * Drives the launcher under Tomcat 9 over throwaway webapps and checks page bodies and the host's
 * printed lines. The webapp helper maps *.jsp to Jasper's JspServlet with the given init
 * parameters and turns off Tomcat's resource cache, so each edit is read from disk on the next
 * request. Both static helpers are also called by Tomcat7JobsTest with "tomcat7".
 */
package org.zeroturnaround.javarebel.integration.jasper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs on Tomcat 9 (J2, J7, J8, J9, J10), each through the launcher under the host.
 */
public class Tomcat9JobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A webapp whose "jsp" servlet has these init parameters, with Tomcat's 5 s resource cache off
   * (Tomcat 9 reads the Resources attribute, Tomcat 7 the Context one; each warns of the other).
   */
  static File webapp(File dir, String... initParams) throws Exception {
    StringBuilder params = new StringBuilder();
    // Parameters come as name/value pairs, so ("development", "false", "modificationTestInterval",
    // "60") gives two init-param elements; an odd count would read past the end of the array.
    for (int i = 0; i < initParams.length; i += 2) {
      params.append("<init-param><param-name>" + initParams[i] + "</param-name><param-value>" + initParams[i + 1] + "</param-value></init-param>");
    }
    Host.write(dir, "WEB-INF/web.xml", "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
        + "<servlet><servlet-name>jsp</servlet-name><servlet-class>org.apache.jasper.servlet.JspServlet</servlet-class>" + params + "</servlet>"
        + "<servlet-mapping><servlet-name>jsp</servlet-name><url-pattern>*.jsp</url-pattern></servlet-mapping></web-app>");
    Host.write(dir, "META-INF/context.xml", "<Context cachingAllowed=\"false\"><Resources cachingAllowed=\"false\"/></Context>");
    return dir;
  }

  @Test
  public void editedJspAndIncludeShowDespiteDevelopmentFalse() throws Exception {
    editedJspAndIncludeShowDespiteDevelopmentFalse("tomcat9", tmp.newFolder());
  }

  /**
   * With development false, Jasper does not check pages on every request, yet both the page edit
   * and the later include edit must show within 1.5 s.
   */
  static void editedJspAndIncludeShowDespiteDevelopmentFalse(String tomcat, File dir) throws Exception {
    File webapp = webapp(dir, "development", "false");
    Host.write(webapp, "index.jsp", "page 1 <%@ include file=\"inc.jspf\" %>");
    Host.write(webapp, "inc.jspf", "inc 1");
    try (Host host = Host.start(tomcat, webapp)) {
      assertEquals("200 page 1 inc 1", host.get("/index.jsp"));
      Host.write(webapp, "index.jsp", "page 2 <%@ include file=\"inc.jspf\" %>");
      Thread.sleep(1500);
      // Only the page was edited, so the include's text is still "inc 1".
      assertEquals("200 page 2 inc 1", host.get("/index.jsp"));
      // An include counts as changed when it is newer than the last compile.
      Thread.sleep(500);
      Host.write(webapp, "inc.jspf", "inc 2");
      Thread.sleep(1500);
      assertEquals("200 page 2 inc 2", host.get("/index.jsp"));
      // The recompiles are reported through Jasper's own logging.
      assertTrue(host.output(), host.output().contains("[Jasper] INFO Starting to compile JSP '/index.jsp'"));
      assertTrue(host.output(), host.output().contains("[Jasper] INFO Finished compiling JSP '/index.jsp'"));
    }
  }

  @Test
  public void explicitModificationTestIntervalIsKept() throws Exception {
    // With modificationTestInterval set to 60, the given value stays in force, so 1.5 s after the
    // edit the old page is still served.
    File webapp = webapp(tmp.newFolder(), "development", "false", "modificationTestInterval", "60");
    Host.write(webapp, "index.jsp", "page 1");
    try (Host host = Host.start("tomcat9", webapp)) {
      assertEquals("200 page 1", host.get("/index.jsp"));
      Host.write(webapp, "index.jsp", "page 2");
      Thread.sleep(1500);
      assertEquals("200 page 1", host.get("/index.jsp"));
    }
  }

  @Test
  public void jspLoadersAndTheRuntimeParentLoaderAreRegistered() throws Exception {
    File webapp = webapp(tmp.newFolder());
    // The page calls a class in WEB-INF/classes, so it renders "hello" only if the JSP loader
    // reaches the webapp loader.
    Host.compile(new File(webapp, "WEB-INF/classes"), "demo.Greeter", "package demo; public class Greeter { public static String greet() { return \"hello\"; } }");
    Host.write(webapp, "index.jsp", "<%= demo.Greeter.greet() %>");
    try (Host host = Host.start("tomcat9", webapp)) {
      assertEquals("200 hello", host.get("/index.jsp"));
      String out = host.output();
      // Expected: both the webapp loader and the JSP loader are registered, and the JSP loader
      // gets plug-ins and reload detection turned off.
      assertTrue(out, out.contains("[host] registerClassLoader org.apache.catalina.loader.ParallelWebappClassLoader@"));
      assertTrue(out, out.contains("[host] registerClassLoader org.apache.jasper.servlet.JasperLoader@"));
      assertTrue(out, out.contains("[host] disabled plugins for org.apache.jasper.servlet.JasperLoader@"));
      assertTrue(out, out.contains("[host] disabled reload detection for org.apache.jasper.servlet.JasperLoader@"));
    }
  }

  @Test
  public void dependantsAreListenedToAndStoppingUnregistersTheJspLoader() throws Exception {
    File webapp = webapp(tmp.newFolder());
    Host.write(webapp, "WEB-INF/tags/hello.tag", "tag");
    Host.write(webapp, "inc.jspf", "inc");
    Host.write(webapp, "index.jsp", "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %><t:hello/> <%@ include file=\"inc.jspf\" %>");
    // try-with-resources is not used because the output is read after close, when the unregister
    // line has been printed as Tomcat stops.
    Host host = Host.start("tomcat9", webapp);
    try {
      assertEquals("200 tag inc", host.get("/index.jsp"));
    } finally {
      host.close();
    }
    String out = host.output();
    // The include and the tag file each get a listener, held weakly, that points at the JDT
    // compiler.
    assertTrue(out, out.contains("[host] addResourceListener /inc.jspf -> weak(org.apache.jasper.compiler.JDTCompiler@"));
    assertTrue(out, out.contains("[host] addResourceListener /WEB-INF/tags/hello.tag -> weak(org.apache.jasper.compiler.JDTCompiler@"));
    assertFalse(out, out.contains("ClassCastException"));
    assertTrue(out, out.contains("[host] unregisterClassLoader org.apache.jasper.servlet.JasperLoader@"));
  }

  @Test
  public void translationAndCompileErrorsAreLoggedThroughJasper() throws Exception {
    File webapp = webapp(tmp.newFolder());
    Host.write(webapp, "bad.jsp", "bad <% int x = 1;");
    Host.write(webapp, "javac.jsp", "<% int x = \"text\"; %>");
    try (Host host = Host.start("tomcat9", webapp)) {
      // bad.jsp leaves a scriptlet open, a translation error reported at (1,7); javac.jsp assigns
      // a String to an int, which fails in the Java compile.
      assertTrue(host.get("/bad.jsp").startsWith("500 "));
      assertTrue(host.get("/javac.jsp").startsWith("500 "));
      String out = host.output();
      assertTrue(out, out.contains("[Jasper] LOG JSP exception occured at /bad.jsp(1,7): "));
      assertTrue(out, out.contains("[Jasper] INFO Exception on compiling JSP '/javac.jsp'"));
    }
  }

  @Test
  public void antCompilerSeesTheRebelXmlDirectoryBeforeTheJar() throws Exception {
    // compilerClassName switches Jasper to the Ant compiler, whose jars are added from target/ant
    // through the extra class path.
    File webapp = webapp(tmp.newFolder(), "compilerClassName", "org.apache.jasper.compiler.AntCompiler");
    File jarClasses = tmp.newFolder();
    File dirClasses = tmp.newFolder();
    // Both copies make WHERE a compile-time constant, so the page inlines the value from whichever
    // copy the compiler sees first.
    Host.compile(jarClasses, "demo.Where", "package demo; public class Where { public static final String WHERE = \"jar\"; }");
    Host.compile(dirClasses, "demo.Where", "package demo; public class Where { public static final String WHERE = \"dir\"; }");
    Host.write(jarClasses, "rebel.xml", "<application><classpath><dir name=\"" + dirClasses + "\"/></classpath></application>");
    Host.jar(new File(webapp, "WEB-INF/lib/lib.jar"), jarClasses);
    Host.write(webapp, "index.jsp", "<%= demo.Where.WHERE %>");
    try (Host host = Host.start("tomcat9", webapp, File.pathSeparator + "target/ant/*")) {
      // "dir" shows the compile class path put the rebel.xml directory ahead of the jar that holds
      // the same class.
      assertEquals("200 dir", host.get("/index.jsp"));
    }
  }
}
