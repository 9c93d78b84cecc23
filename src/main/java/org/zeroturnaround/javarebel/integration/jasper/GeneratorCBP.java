/*
 * Patches the Jasper generator method that writes the destroy code, either generateDestroy or
 * generateTagHandlerDestroy, so that each tag-handler pool release it emits gets a null guard. It
 * adds two locals, builds a rewritten copy of the pool-name list, and redirects every read of the
 * tagHandlerPoolNames field in the method to that copy; the field itself is left untouched.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import java.util.Vector;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GeneratorCBP
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    cp.importPackage("java.util");
    
    CtMethod ctMethod = null;
    try {
      ctMethod = ctClass.getDeclaredMethod("generateDestroy");
    } catch (NotFoundException nfe) {}
    if (ctMethod == null) {
      try {
        ctMethod = ctClass.getDeclaredMethod("generateTagHandlerDestroy");
      }
      catch (NotFoundException nfe) {}
    }
    // If neither method exists, the class is left unchanged.
    if (ctMethod != null)
    {
      ctMethod.addLocalVariable("_tagHandlerPoolNames", cp.get(Vector.class.getName()));
      ctMethod.addLocalVariable("_origTagHandlerPoolNames", cp.get(Vector.class.getName()));
      
      // Guard each generated pool release with a null check
      ctMethod.insertBefore("_tagHandlerPoolNames = null;" + 
        "if (_origTagHandlerPoolNames != null) {" + 
        "  _tagHandlerPoolNames = new Vector(_origTagHandlerPoolNames);" + 
        "  for (int i = 0; i < _tagHandlerPoolNames.size(); i++) {" + 
        "    _tagHandlerPoolNames.set(i, \"if (\" + _tagHandlerPoolNames.get(i) + \" != null) \" + _tagHandlerPoolNames.get(i));" + 
        "  }" + 
        "}");
      
      // Each read of tagHandlerPoolNames in the body now yields the guarded copy. A pool name
      // "pool1" becomes "if (pool1 != null) pool1", and a null field leaves the copy null, just as
      // the original read would.
      ctMethod.instrument(new ExprEditor()
      {
        public void edit(FieldAccess f)
          throws CannotCompileException
        {
          if ("tagHandlerPoolNames".equals(f.getFieldName())) {
            f.replace("$_ = _tagHandlerPoolNames;");
          }
        }
      });
      // insertBefore prepends, so this line runs before the rewrite loop inserted earlier. It is
      // added after instrument() so that its own read of the field is not redirected to the
      // still-null copy.
      ctMethod.insertBefore("_origTagHandlerPoolNames = this.tagHandlerPoolNames;");
    }
  }
}
