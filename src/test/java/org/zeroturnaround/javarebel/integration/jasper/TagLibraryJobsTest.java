/*
 * Builds a webapp whose only tag library ships in WEB-INF/lib/tags.jar, with a rebel.xml inside
 * that names a directory. The directory holds the same TLD and a tag file with different text.
 * Each test starts the launcher under a Tomcat, checks that the page renders the directory's tag,
 * and checks that a later edit of it shows. On Tomcat 9 the test also adds a new tag to the
 * directory's TLD and renders it.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A tag library in WEB-INF/lib/tags.jar whose rebel.xml names a directory holding the same TLD
 * and tag file with other text: J5 on Tomcat 9, J6 on Tomcat 7.
 */
public class TagLibraryJobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File webapp;
  private File dir;

  /**
   * Builds a TLD for one fixed uri with a tag-file entry per name, each at
   * /META-INF/tags/<name>.tag; tld("hello", "bye") lists two tags.
   */
  static String tld(String... tags) {
    StringBuilder tld = new StringBuilder("<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\">"
        + "<tlib-version>1.0</tlib-version><short-name>demo</short-name><uri>http://example.com/demo</uri>");
    for (String tag : tags) {
      tld.append("<tag-file><name>" + tag + "</name><path>/META-INF/tags/" + tag + ".tag</path></tag-file>");
    }
    return tld.append("</taglib>").toString();
  }

  @Before
  public void writeWebapp() throws Exception {
    webapp = tmp.newFolder("webapp");
    dir = tmp.newFolder("dir");
    File jar = tmp.newFolder("jar");
    // The jar's TLD and the directory's TLD are the same, so only the tag text, "jar hello" or
    // "dir hello", shows which copy was read.
    Host.write(jar, "META-INF/demo.tld", tld("hello"));
    Host.write(jar, "META-INF/tags/hello.tag", "jar hello");
    Host.write(jar, "rebel.xml", "<application><classpath><dir name=\"" + dir + "\"/></classpath></application>");
    Host.jar(new File(webapp, "WEB-INF/lib/tags.jar"), jar);
    Host.write(dir, "META-INF/demo.tld", tld("hello"));
    Host.write(dir, "META-INF/tags/hello.tag", "dir hello");
    Host.write(webapp, "index.jsp", "<%@ taglib prefix=\"d\" uri=\"http://example.com/demo\" %><d:hello/>");
  }

  /**
   * The page shows the directory's tag file, and then an edit of it.
   */
  private void showsTheDirectorysTagFile(Host host) throws Exception {
    assertEquals("200 dir hello", host.get("/index.jsp"));
    // The pause puts the edit's modification time clearly after the first compile; the later sleep
    // gives the change time to be noticed.
    Thread.sleep(500);
    Host.write(dir, "META-INF/tags/hello.tag", "dir hello 2");
    Thread.sleep(1500);
    assertEquals("200 dir hello 2", host.get("/index.jsp"));
  }

  @Test
  public void tomcat9ReadsTheTagLibraryFromTheDirectory() throws Exception {
    try (Host host = Host.start("tomcat9", webapp)) {
      showsTheDirectorysTagFile(host);
      // The new tag file is written before the TLD that names it.
      Host.write(dir, "META-INF/tags/bye.tag", "dir bye");
      Host.write(dir, "META-INF/demo.tld", tld("hello", "bye"));
      Host.write(webapp, "bye.jsp", "<%@ taglib prefix=\"d\" uri=\"http://example.com/demo\" %><d:bye/>");
      // bye.jsp is a new page using the new tag, so a 200 with "dir bye" shows the directory's TLD
      // was read again.
      assertEquals("200 dir bye", host.get("/bye.jsp"));
    }
  }

  @Test
  public void tomcat7ReadsTheTagLibraryFromTheDirectory() throws Exception {
    try (Host host = Host.start("tomcat7", webapp)) {
      showsTheDirectorysTagFile(host);
    }
  }
}
