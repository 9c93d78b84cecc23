/* Stand-in for the host agent and its SDK (not the real one): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/**
 * Rewrites the bytes of a class as it loads.
 */
public interface ClassBytecodeProcessor {
  byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception;
}
