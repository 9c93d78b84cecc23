/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches the accepted files below a directory: an added, removed or modified one is a change.
 */
public class DirWatcher implements Watcher {
  private final File dir;
  private final PathFilter filter;
  private Map<String, Long> seen;

  private DirWatcher(File dir, PathFilter filter) {
    this.dir = dir;
    this.filter = filter;
    this.seen = scan();
  }

  public static Watcher make(File dir, PathFilter filter) {
    return new DirWatcher(dir, filter);
  }

  public synchronized boolean hasChanged() {
    Map<String, Long> now = scan();
    boolean changed = !now.equals(seen);
    seen = now;
    return changed;
  }

  private Map<String, Long> scan() {
    Map<String, Long> files = new HashMap<String, Long>();
    scan(dir, files);
    return files;
  }

  private void scan(File parent, Map<String, Long> files) {
    File[] children = parent.listFiles();
    if (children == null) {
      return;
    }
    for (int i = 0; i < children.length; i++) {
      if (children[i].isDirectory()) {
        scan(children[i], files);
      } else if (filter.accept(children[i].getPath())) {
        files.put(children[i].getPath(), Long.valueOf(children[i].lastModified()));
      }
    }
  }
}
