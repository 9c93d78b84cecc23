/*
 * Runs JasperLoaderCBP over a small ClassLoader subclass compiled on the fly, defines the patched
 * bytes in a throwaway loader, and calls the patched loadClass through reflection. The compiled
 * class has the className field, loadClassDataFromFile, loadClass and findClass that the patched
 * code works with. Each of its lookups ends in a ClassNotFoundException whose message names the
 * method that was reached. That lets the test tell apart a class nested in the JSP, which must go
 * to findClass, from the JSP class itself, which stays with the body's own loadClass.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The older JSP class loader shape that the root JasperLoaderCBP patches, compiled with javac's
 * defaults (no local variable names in the class file).
 */
public class JasperLoaderCBPTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void tomcat4LoaderSendsClassesNestedInTheJspToFindClass() throws Exception {
    File dir = tmp.newFolder();
    Host.compile(dir, "demo.Tomcat4Loader", "package demo; public class Tomcat4Loader extends ClassLoader {"
        + "  protected String className = \"org.apache.jsp.index_jsp\";"
        + "  protected byte[] loadClassDataFromFile(String fileName) { return null; }"
        + "  public Class loadClass(String name, boolean resolve) throws ClassNotFoundException { throw new ClassNotFoundException(\"loadClass \" + name); }"
        + "  protected Class findClass(String name) throws ClassNotFoundException { throw new ClassNotFoundException(\"findClass \" + name); }"
        + "}");
    // The processor takes raw class bytes and returns new ones; the test's loader is passed as the
    // loader the class would live in.
    byte[] patched = new JasperLoaderCBP().process(getClass().getClassLoader(), "demo.Tomcat4Loader",
        Files.readAllBytes(new File(dir, "demo/Tomcat4Loader.class").toPath()));
    // An anonymous subclass is needed because defineClass is protected; its parent resolves
    // ClassLoader and whatever the injected code refers to.
    Class<?> type = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define() {
        return defineClass("demo.Tomcat4Loader", patched, 0, patched.length);
      }
    }.define();
    Object loader = type.getConstructor().newInstance();
    Method loadClass = type.getMethod("loadClass", String.class, boolean.class);
    // "org.apache.jsp.index_jsp$1" is className plus "$1", so it counts as nested and is sent to
    // findClass.
    assertEquals("findClass org.apache.jsp.index_jsp$1", failure(loader, loadClass, "org.apache.jsp.index_jsp$1"));
    // The exact className is not nested, so the body's own loadClass still answers.
    assertEquals("loadClass org.apache.jsp.index_jsp", failure(loader, loadClass, "org.apache.jsp.index_jsp"));
  }

  /**
   * Returns the message of the exception that the reflective call wrapped; a call that returns
   * normally fails the test.
   */
  private static String failure(Object loader, Method loadClass, String name) throws Exception {
    try {
      loadClass.invoke(loader, name, false);
      throw new AssertionError(name + " loaded");
    } catch (InvocationTargetException e) {
      return e.getCause().getMessage();
    }
  }
}
