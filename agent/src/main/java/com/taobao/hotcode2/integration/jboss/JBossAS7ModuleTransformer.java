/*
 * Makes the Module class's static initializer add one extra entry, "com.taobao.hotcode2", to the
 * list it fills, right after that initializer's first List.add call.
 */
package com.taobao.hotcode2.integration.jboss;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.MethodCall;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class JBossAS7ModuleTransformer extends JavassistBytecodeTransformer {

	@Override
	protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
		ctClass.getClassInitializer().instrument(new ExprEditor() {
			// first belongs to this one editor, so only the first List.add in the initializer is
			// rewritten. Later adds, and an initializer with no add, are left unchanged.
			private boolean first = true;
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if(m.getClassName().equals("java.util.List") && 
						m.getMethodName().equals("add") && 
						first) {
					m.replace("$_=$proceed($$); $0.add(\"com.taobao.hotcode2\");");
					first = false;
				}
			}
		});
		
	}

}
