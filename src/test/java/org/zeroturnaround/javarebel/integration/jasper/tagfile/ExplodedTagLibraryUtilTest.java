/*
 * Unit tests for ExplodedTagLibraryUtil without a container. The first test covers one instance
 * per servlet context. The second covers a jar URL mapped to the directory registered under the
 * same taglib uri, with the jar's entries read from that directory. The third covers isOutdated,
 * which reports a TLD added to a directory only after a file has been served from it.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelServletContext;

public class ExplodedTagLibraryUtilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The anonymous class has an empty body, so every method the interface declares needs a default;
   * JUnit builds a new test instance, and so a new context, for each test.
   */
  private final RebelServletContext context = new RebelServletContext() {
  };

  private File write(File dir, String path, String text) throws Exception {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  public void oneInstancePerRebelServletContext() {
    // The same context gives the same instance; an argument that is not a RebelServletContext is
    // refused with IllegalArgumentException.
    assertSame(ExplodedTagLibraryUtil.getInstance(context), ExplodedTagLibraryUtil.getInstance(context));
    try {
      ExplodedTagLibraryUtil.getInstance(new Object());
      throw new AssertionError("a plain object is no servlet context");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void jarEntriesAreReadFromTheDirectoryOfTheJarsUri() throws Exception {
    File dir = tmp.newFolder();
    write(dir, "META-INF/tags/a.tag", "from dir");
    // The jar is never written; only its path is used, as a key.
    File jar = new File(tmp.getRoot(), "lib/tags.jar");
    ExplodedTagLibraryUtil eu = ExplodedTagLibraryUtil.getInstance(context);
    // Registering the jar path and then the directory under one uri links them, so getDirectory of
    // the jar's URL returns the directory.
    eu.register("urn:demo", jar.getPath());
    eu.register("urn:demo", dir);
    URL jarUrl = jar.toURI().toURL();
    assertEquals(dir, eu.getDirectory(jarUrl));
    assertTrue(eu.hasJarURI("urn:demo"));
    // The entry is read from the directory, so META-INF/tags/a.tag gives "from dir"; a missing
    // entry, an unregistered jar or an http URL gives null.
    try (InputStream in = eu.getInputStream(jarUrl, "META-INF/tags/a.tag")) {
      assertEquals("from dir", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertNull(eu.getInputStream(jarUrl, "META-INF/tags/missing.tag"));
    assertNull(eu.getDirectory(new File(tmp.getRoot(), "lib/other.jar").toURI().toURL()));
    assertNull(eu.getInputStream(new URL("http://localhost/lib/tags.jar"), "META-INF/tags/a.tag"));

    // Neither the URL of a non-jar file nor a string that is no URL marks its uri as having a jar.
    eu.registerURL("urn:text", new File(tmp.getRoot(), "lib/notes.txt").toURI().toString());
    eu.registerURL("urn:bad", "no url");
    assertFalse(eu.hasJarURI("urn:text"));
    assertFalse(eu.hasJarURI("urn:bad"));
  }

  @Test
  public void outdatedWhenATldChangesInADirectoryThatServedAFile() throws Exception {
    File dir = tmp.newFolder();
    write(dir, "META-INF/demo.tld", "<taglib/>");
    write(dir, "META-INF/tags/a.tag", "a");
    ExplodedTagLibraryUtil eu = ExplodedTagLibraryUtil.getInstance(context);
    eu.register("urn:watched", dir);
    write(dir, "META-INF/other.tld", "<taglib/>");
    // A TLD added before any file has been served from the directory is not reported.
    assertFalse("no directory has served a file yet", eu.isOutdated());

    // A missing file serves nothing and gives null; the existing tag's URL is a file URL into the
    // directory.
    assertNull(eu.getUrl("urn:watched", "META-INF/tags/missing.tag"));
    assertEquals(new File(dir, "META-INF/tags/a.tag").toURI().toURL(), eu.getUrl("urn:watched", "META-INF/tags/a.tag"));
    assertFalse(eu.isOutdated());
    write(dir, "META-INF/tags/b.tag", "b");
    // A new .tag file does not count; a new .tld file is reported, and only on the first call
    // after it appears.
    assertFalse("only .tld files count", eu.isOutdated());
    write(dir, "META-INF/third.tld", "<taglib/>");
    assertTrue(eu.isOutdated());
    assertFalse("each change is told once", eu.isOutdated());
  }
}
