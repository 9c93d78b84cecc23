/*
 * Lets code injected into isOutDated fetch a compilation context's runtime context as an Object.
 */
package org.zeroturnaround.javarebel.integration.jasper;

public interface JspCompilationContextExtra
{
  public Object __getRuntimeContext();
}
