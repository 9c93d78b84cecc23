package org.zeroturnaround.javarebel.integration.jasper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

/**
 * Starts the README's launcher in a JVM of its own, under the stand-in agent with the plug-in's
 * classes and one Tomcat's jars, on a free loopback port over a webapp folder; reads its pages and
 * its printed lines.
 */
class Host implements AutoCloseable {
  private final Process process;
  private final File log;
  private final int port;
  final File base;

  private Host(String tomcat, File webapp, String extraClassPath) throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    base = Files.createTempDirectory("host").toFile();
    String classPath = "target/classes" + File.pathSeparator + "target/" + tomcat + "/*" + extraClassPath;
    List<String> command = Arrays.asList(System.getProperty("java.home") + "/bin/java", "-javaagent:target/host/host-stubs.jar",
        "-cp", classPath, "org.zeroturnaround.javarebel.Launcher", String.valueOf(port), webapp.getPath(), base.getPath());
    log = new File(base, "out.log");
    process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    waitFor("[host] serving ");
  }

  static Host start(String tomcat, File webapp) throws Exception {
    return new Host(tomcat, webapp, "");
  }

  static Host start(String tomcat, File webapp, String extraClassPath) throws Exception {
    return new Host(tomcat, webapp, extraClassPath);
  }

  String output() throws IOException {
    return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Waits up to a minute for the text to be printed.
   */
  void waitFor(String text) throws Exception {
    for (int i = 0; i < 600 && !output().contains(text) && process.isAlive(); i++) {
      Thread.sleep(100);
    }
    if (!output().contains(text)) {
      throw new AssertionError("no '" + text + "' in:\n" + output());
    }
  }

  /**
   * The page's status and body, as "404 ..." or "200 ...".
   */
  String get(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    int status = connection.getResponseCode();
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    String body = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    return status + " " + body.trim();
  }

  /**
   * Stops the JVM as a user would (its shutdown hook stops Tomcat) and waits for its last lines.
   */
  public void close() throws Exception {
    process.destroy();
    process.waitFor();
  }

  /**
   * Compiles the class source into the folder, for Java 8.
   */
  static void compile(File dir, String className, String source) throws IOException {
    File java = write(Files.createTempDirectory("src").toFile(), className.replace('.', '/') + ".java", source);
    int status = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.getPath(), java.getPath());
    if (status != 0) {
      throw new IOException("javac failed on " + className);
    }
  }

  /**
   * Packs the files below the folder into a jar.
   */
  static File jar(File jar, File dir) throws IOException {
    jar.getParentFile().mkdirs();
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
      List<Path> files = Files.walk(dir.toPath()).filter(Files::isRegularFile).collect(Collectors.toList());
      for (Path path : files) {
        out.putNextEntry(new ZipEntry(dir.toPath().relativize(path).toString().replace(File.separatorChar, '/')));
        out.write(Files.readAllBytes(path));
      }
    }
    return jar;
  }

  static File write(File dir, String path, String text) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
