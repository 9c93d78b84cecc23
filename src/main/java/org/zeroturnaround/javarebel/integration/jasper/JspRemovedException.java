/*
 * Thrown by the patched isOutDated when a JSP's resource is gone; JspServletCBP's patch catches it
 * and retries.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import java.io.FileNotFoundException;

public class JspRemovedException
  extends FileNotFoundException
{
  private static final long serialVersionUID = 1L;

  public JspRemovedException() {}
  
  public JspRemovedException(String s)
  {
    super(s);
  }
}
