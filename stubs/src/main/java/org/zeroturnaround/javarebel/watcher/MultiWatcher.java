/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel.watcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Changed when any of its watchers is; every one is asked, so each keeps its own state.
 */
public class MultiWatcher implements Watcher {
  private final List<Watcher> watchers;

  private MultiWatcher(List<Watcher> watchers) {
    this.watchers = watchers;
  }

  public static Watcher make(Collection<Watcher> watchers) {
    synchronized (watchers) {
      return new MultiWatcher(new ArrayList<Watcher>(watchers));
    }
  }

  public boolean hasChanged() {
    boolean changed = false;
    for (Watcher watcher : watchers) {
      changed |= watcher.hasChanged();
    }
    return changed;
  }
}
