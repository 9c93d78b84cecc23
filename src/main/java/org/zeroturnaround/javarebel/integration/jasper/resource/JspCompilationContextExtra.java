package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Added to Jasper's JspCompilationContext by JspCompilationContextCBP, so injected code can reach
 * its servlet context, runtime context and compiler, and relocate the page, without a compile-time
 * type.
 */
public interface JspCompilationContextExtra {

  public RebelServletContext __getServletContext();

  public Object __getRuntimeContext();

  public Object __getCompiler();

  /**
   * True when the page's location was switched to or from its real file.
   */
  public boolean __redefineJspLocation();
}
