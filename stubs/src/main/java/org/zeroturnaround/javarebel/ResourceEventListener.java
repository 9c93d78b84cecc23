/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/**
 * Told of changes to a resource it listens to; the plug-in calls no member on it.
 */
public interface ResourceEventListener {
}
