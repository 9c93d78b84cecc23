/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.io.File;

import org.apache.catalina.startup.Tomcat;

/**
 * Starts embedded Tomcat (9, or 7 when its jars are on the class path instead) on localhost over
 * a webapp folder: Launcher [port, default 8080] [webapp folder, default sample] [base folder].
 * Run it with -javaagent: this jar, and the plug-in jar on the class path.
 */
public class Launcher {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    File webapp = new File(args.length > 1 ? args[1] : "sample").getAbsoluteFile();
    File base = args.length > 2 ? new File(args[2]) : new File(System.getProperty("java.io.tmpdir"), "jasper-host." + port);
    final Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(base.getAbsolutePath());
    tomcat.setPort(port);
    tomcat.getConnector().setProperty("address", "localhost");
    tomcat.addWebapp("", webapp.getPath());
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        try {
          tomcat.stop();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    tomcat.start();
    Integration.print("serving " + webapp + " at http://localhost:" + port + "/");
    tomcat.getServer().await();
  }
}
