/*
 * Runs Tomcat9JobsTest's edited-page job on Tomcat 7 through its static helper and adds two checks
 * of its own. In the first, a deleted JSP answers 404 and its generated source and class are
 * removed, and a new file brings the page back. In the second, an edit is served even though
 * Tomcat 7 first resolves the page to a jndi resource URL.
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
 * The jobs on Tomcat 7.0.109's older Jasper (J2, J3, J4), through the same launcher.
 */
public class Tomcat7JobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void editedJspAndIncludeShowDespiteDevelopmentFalse() throws Exception {
    Tomcat9JobsTest.editedJspAndIncludeShowDespiteDevelopmentFalse("tomcat7", tmp.newFolder());
  }

  @Test
  public void removedJspAnswers404AndLosesItsGeneratedFilesUntilPutBack() throws Exception {
    File webapp = Tomcat9JobsTest.webapp(tmp.newFolder());
    File jsp = Host.write(webapp, "index.jsp", "page 1");
    try (Host host = Host.start("tomcat7", webapp)) {
      assertEquals("200 page 1", host.get("/index.jsp"));
      // The work directory sits under the host's base folder; this is the generated source for
      // /index.jsp of the root context.
      File generated = new File(host.base, "work/Tomcat/localhost/_/org/apache/jsp/index_jsp.java");
      assertTrue(generated.exists());
      assertTrue(jsp.delete());
      Thread.sleep(1500);
      assertTrue(host.get("/index.jsp").startsWith("404 "));
      assertTrue(host.output(), host.output().contains("[Jasper] INFO Detected removed JSP '/index.jsp'"));
      // Both the generated .java file and its .class file must be gone once the page answers 404.
      assertFalse(generated.exists());
      assertFalse(new File(generated.getParentFile(), "index_jsp.class").exists());
      Host.write(webapp, "index.jsp", "page 2");
      Thread.sleep(1500);
      assertEquals("200 page 2", host.get("/index.jsp"));
    }
  }

  @Test
  public void jspIsReadFromItsFilePastTheJndiResourceCache() throws Exception {
    File webapp = tmp.newFolder();
    Host.write(webapp, "index.jsp", "page 1");
    try (Host host = Host.start("tomcat7", webapp)) {
      assertEquals("200 page 1", host.get("/index.jsp"));
      Host.write(webapp, "index.jsp", "page 2");
      Thread.sleep(1500);
      assertEquals("200 page 2", host.get("/index.jsp"));
      // The DEBUG line shows the jndi URL was replaced by a file URL, which is how the edit
      // reaches the page.
      assertTrue(host.output(), host.output().contains("[Jasper] DEBUG Replaced jndi:/localhost/index.jsp with file:"));
    }
  }
}
