/*
 * Patches JspServlet. After init, it wraps the servlet context in ServletContextFix. When
 * serviceJspFile exists, it moves that method's body to a copy named _serviceJspFile and replaces
 * the original with a call that retries once if the JSP was removed, whether the
 * JspRemovedException comes directly or as the root cause of a JasperException.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JspServletCBP
  extends JavassistClassBytecodeProcessor
{
  @SuppressWarnings("unused")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.jasper");
    
    // If init is missing, NotFoundException propagates out of process, because only the later step
    // is guarded.
    ctClass.getDeclaredMethod("init").insertAfter("{" +
      "  this.context = new ServletContextFix(this.context);" +
      "}");
    try
    {
      // Retry serving once when the JSP turns out to have been removed
      CtMethod origMethod = ctClass.getDeclaredMethod("serviceJspFile");
      // The copy must be made before setBody, because it keeps the original body that the new body
      // calls.
      CtMethod copyMethod = CtNewMethod.copy(origMethod, "_serviceJspFile", ctClass, null);
      ctClass.addMethod(copyMethod);
      
      // $$ forwards all arguments. The retry call is not guarded, so a second failure propagates,
      // and any other JasperException is rethrown unchanged.
      origMethod.setBody(
        "{" +
        "  try {" +
        "    _serviceJspFile($$);" +
        "  } catch (" + JspRemovedException.class.getName() + " e) {" +
        "    _serviceJspFile($$);" +
        "  } catch (org.apache.jasper.JasperException e) {" +
        "    Throwable t = e.getRootCause();" +
        "    if (t instanceof " + JspRemovedException.class.getName() + ") {" +
        "      LoggerFactory.getInstance().log(\"JRebel-Jasper: JSP was removed.\");" +
        "      _serviceJspFile($$);" +
        "    } else {" +
        "      throw e;" +
        "    }" +
        "  }" +
        "}");
    }
    catch (NotFoundException e) {}
  }
}
