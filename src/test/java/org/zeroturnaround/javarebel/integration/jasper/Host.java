package org.zeroturnaround.javarebel.integration.jasper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Starts the README's launcher in a JVM of its own, under the stand-in agent with the plug-in's
 * classes and one Tomcat's jars, on a free loopback port over a webapp folder; reads its pages and
 * its printed lines.
 */
class Host implements AutoCloseable {
  private final Process process;
  private final StringBuffer output = new StringBuffer();
  private final int port;
  final File base;

  private Host(String tomcat, File webapp, String extraClassPath) throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    base = Files.createTempDirectory("host").toFile();
    String classPath = "target/classes" + File.pathSeparator + "target/" + tomcat + "/*" + extraClassPath;
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-javaagent:target/host/host-stubs.jar", "-cp", classPath, "org.zeroturnaround.javarebel.Launcher",
        String.valueOf(port), webapp.getPath(), base.getPath()));
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    Thread reader = new Thread() {
      public void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        try {
          for (String line; (line = in.readLine()) != null;) {
            output.append(line).append('\n');
          }
        } catch (IOException e) {
          output.append(e).append('\n');
        }
      }
    };
    reader.setDaemon(true);
    reader.start();
    waitFor("[host] serving ");
  }

  static Host start(String tomcat, File webapp) throws Exception {
    return new Host(tomcat, webapp, "");
  }

  static Host start(String tomcat, File webapp, String extraClassPath) throws Exception {
    return new Host(tomcat, webapp, extraClassPath);
  }

  String output() {
    return output.toString();
  }

  /**
   * Waits up to a minute for the text to be printed.
   */
  void waitFor(String text) throws InterruptedException {
    for (int i = 0; i < 600 && output.indexOf(text) == -1; i++) {
      if (!process.isAlive() && i > 0) {
        break;
      }
      Thread.sleep(100);
    }
    if (output.indexOf(text) == -1) {
      throw new AssertionError("no '" + text + "' in:\n" + output);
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
    Thread.sleep(200);
  }

  static File write(File dir, String path, String text) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
