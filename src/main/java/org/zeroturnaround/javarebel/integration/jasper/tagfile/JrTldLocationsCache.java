/*
 * Exposes the RebelServletContext that a TLD locations cache belongs to.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import org.zeroturnaround.javarebel.RebelServletContext;

public interface JrTldLocationsCache  {

  public RebelServletContext getRebelServletContext();

}
