/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.generic;

/**
 * Finds the loader's own .class resource, as RestrictedClassResourceSource does.
 */
public class FindResourceClassResourceSource extends RestrictedClassResourceSource {
  public FindResourceClassResourceSource(ClassLoader loader) {
    super(loader);
  }
}
