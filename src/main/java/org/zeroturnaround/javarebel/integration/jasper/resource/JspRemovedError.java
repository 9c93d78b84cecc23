package org.zeroturnaround.javarebel.integration.jasper.resource;

/**
 * Thrown by the patched isOutDated with the removed JSP's path. An Error, so it passes Jasper's
 * catch (Exception) blocks on its way to the patched serviceJspFile, which serves once more.
 */
public class JspRemovedError extends Error {
  private static final long serialVersionUID = 1L;

  public JspRemovedError(String jsp) {
    super(jsp);
  }
}
