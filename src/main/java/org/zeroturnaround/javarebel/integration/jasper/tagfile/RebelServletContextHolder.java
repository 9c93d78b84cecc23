package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Holds a RebelServletContext that is set after the holder has been created.
 */
public interface RebelServletContextHolder {
  public RebelServletContext getRebelServletContext();
  /**
   * Called after the holder exists; before that the getter has nothing to return.
   */
  public void setRebelServletContext(RebelServletContext sc);
}
