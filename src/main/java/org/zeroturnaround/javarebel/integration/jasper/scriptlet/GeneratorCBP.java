/*
 * Rewrites a Jasper code generator class with Javassist so that the destroy code it emits skips
 * tag handler pools that are null. It copies the destroy-generation method into a variant that
 * reads the pool names from a parameter instead of the field. It then prepends code to the
 * original method that prefixes each name with a null check and hands those names to the variant.
 */
package org.zeroturnaround.javarebel.integration.jasper.scriptlet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the generated tag handler pool destroy code skip pools that are null.
 */
public class GeneratorCBP extends JavassistClassBytecodeProcessor
{

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // import java.util for List/ArrayList in the inserted code
    cp.importPackage("java.util");
    // The method is looked up under two names in turn; if neither exists, the class is left
    // unchanged.
    CtMethod m = null;
    try {
      m = ctClass.getDeclaredMethod("generateDestroy");
    } catch (NotFoundException e) {
    }
    if (m == null) {
      try {
        m = ctClass.getDeclaredMethod("generateTagHandlerDestroy");
      } catch (NotFoundException e) {
      }
    }
    if (m != null) {
      final CtClass tagHandlerPoolNamesClass = ctClass.getDeclaredField("tagHandlerPoolNames").getType();
      CtMethod newMethod = CtNewMethod.copy(m, "_generateDestroy", ctClass, null);
      // The copy gets the names collection as an extra parameter, which is stored in a local
      // variable on entry.
      newMethod.addParameter(tagHandlerPoolNamesClass);
      newMethod.addLocalVariable("_tagHandlerPoolNames", tagHandlerPoolNamesClass);
      newMethod.insertBefore("_tagHandlerPoolNames = $1;");
      // Each read of the field inside the copy is redirected to that local, so the copy works on
      // the guarded names.
      newMethod.instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
          if ("tagHandlerPoolNames".equals(f.getFieldName())) {
            f.replace("$_ = _tagHandlerPoolNames;");
          }
        }
      });
      ctClass.addMethod(newMethod);
      StringBuffer code = new StringBuffer();
      code.append("if (this.tagHandlerPoolNames != null) {");
      code.append("  List _tmp = new ArrayList(this.tagHandlerPoolNames);");
      code.append("  for (int i = 0; i < _tmp.size(); i++) {");
      // For example, a name pool1 becomes "if (pool1 != null) pool1".
      code.append("    _tmp.set(i, \"if (\" + _tmp.get(i) + \" != null) \" + _tmp.get(i));");
      code.append("  }");
      // clone the original collection to keep its type, then replace its contents
      code.append("  ").append(tagHandlerPoolNamesClass.getName()).append(" _tagHandlerPoolNames = (").append(tagHandlerPoolNamesClass.getName()).append(")this.tagHandlerPoolNames.clone();");
      code.append("  _tagHandlerPoolNames.clear();");
      code.append("  _tagHandlerPoolNames.addAll(_tmp);");
      code.append("  _generateDestroy(_tagHandlerPoolNames);");
      // Returning skips the original body, so the destroy code is not emitted twice; when the
      // field is null, the original body runs as before.
      code.append("  return;");
      code.append("}");
      m.insertBefore(code.toString());
    }
  }
}
