/*
 * Checks the plug-in in two ways. The first starts the launcher under Tomcat 9 over a one-page
 * webapp, serves it, and reads which Jasper classes the host reports as patched. The second calls
 * JasperPlugin.checkDependencies directly on loaders that hold only the named class files, with no
 * container started.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.integration.generic.RestrictedClassResourceSource;

public class JasperPluginTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void hostStartsThePluginAndItPatchesJasper() throws Exception {
    File webapp = tmp.newFolder("webapp");
    Host.write(webapp, "index.jsp", "<%= 6 * 7 %>");
    try (Host host = Host.start("tomcat9", webapp)) {
      // "<%= 6 * 7 %>" prints 42, so a 200 with that body shows Jasper translated, compiled and
      // ran the page with the patches in place.
      assertEquals("200 42", host.get("/index.jsp"));
      String out = host.output();
      assertTrue(out, out.contains("[host] started plugin jasper_plugin"));
      assertTrue(out, out.contains("[host] patched org.apache.jasper.servlet.JspServlet with org.zeroturnaround.javarebel.integration.jasper.resource.JspServletCBP"));
      assertTrue(out, out.contains("[host] patched org.apache.jasper.compiler.Compiler with org.zeroturnaround.javarebel.integration.jasper.resource.CompilerCBP"));
      assertFalse(out, out.contains("[host] error patching"));
    }
  }

  @Test
  public void activeWithApacheOrWaspJspServletButNotBesideLiferay() throws Exception {
    // With no JspServlet class present, the plug-in stays off.
    assertFalse(active());
    assertTrue(active("org.apache.jasper.servlet.JspServlet"));
    assertTrue(active("org.glassfish.wasp.servlet.JspServlet"));
    // Either of the two other JspServlet classes beside the Apache one turns the plug-in off.
    assertFalse(active("org.apache.jasper.servlet.JspServlet", "com.liferay.portal.osgi.web.servlet.jsp.compiler.JspServlet"));
    assertFalse(active("org.apache.jasper.servlet.JspServlet", "com.liferay.portal.osgi.web.servlet.jsp.compiler.internal.JspServlet"));
  }

  /**
   * checkDependencies for a loader that holds (empty) class files of these names.
   */
  private boolean active(String... classNames) throws Exception {
    // Each name becomes an empty file at its class path, so a.b.C is written as a/b/C.class; the
    // assertions depend on which names exist.
    File dir = tmp.newFolder();
    for (String name : classNames) {
      Host.write(dir, name.replace('.', '/') + ".class", "");
    }
    // The parent is null, so the loader sees only these files and the bootstrap classes, not the
    // test's class path; try-with-resources closes it afterwards.
    try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, null)) {
      return new JasperPlugin().checkDependencies(loader, new RestrictedClassResourceSource(loader));
    }
  }
}
