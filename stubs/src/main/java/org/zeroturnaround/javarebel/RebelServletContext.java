/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/**
 * The agent makes the container's servlet context implement this type.
 */
public interface RebelServletContext {
}
