/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/**
 * Prints to standard out with its name. "{}" in a message is filled in with the arguments in
 * turn; a Throwable left over at the end is printed with its stack trace.
 */
public class Logger {
  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public boolean isEnabled() {
    return true;
  }

  public void log(String message) {
    print("LOG", message, new Object[0]);
  }

  public void echo(String message) {
    print("ECHO", message, new Object[0]);
  }

  public void info(String message) {
    print("INFO", message, new Object[0]);
  }

  public void info(String format, Object arg) {
    print("INFO", format, new Object[] { arg });
  }

  public void info(String format, Object arg1, Object arg2) {
    print("INFO", format, new Object[] { arg1, arg2 });
  }

  public void info(String format, Object[] args) {
    print("INFO", format, args);
  }

  public void warn(String message, Throwable t) {
    print("WARN", message, new Object[] { t });
  }

  public void error(Throwable t) {
    print("ERROR", "", new Object[] { t });
  }

  public void error(String message, Throwable t) {
    print("ERROR", message, new Object[] { t });
  }

  public void error(String format, Object arg1, Object arg2) {
    print("ERROR", format, new Object[] { arg1, arg2 });
  }

  public void error(String format, Object[] args) {
    print("ERROR", format, args);
  }

  public void debug(String message) {
    print("DEBUG", message, new Object[0]);
  }

  public void trace(String message) {
    print("TRACE", message, new Object[0]);
  }

  public void trace(String format, Object arg) {
    print("TRACE", format, new Object[] { arg });
  }

  private void print(String level, String format, Object[] args) {
    StringBuilder text = new StringBuilder();
    int used = 0;
    int from = 0;
    for (int at; used < args.length && (at = format.indexOf("{}", from)) != -1; from = at + 2) {
      text.append(format, from, at).append(args[used++]);
    }
    text.append(format.substring(from));
    Object last = args.length > used ? args[args.length - 1] : null;
    synchronized (System.out) {
      System.out.println("[" + name + "] " + level + " " + text);
      if (last instanceof Throwable) {
        ((Throwable) last).printStackTrace(System.out);
      }
    }
  }
}
