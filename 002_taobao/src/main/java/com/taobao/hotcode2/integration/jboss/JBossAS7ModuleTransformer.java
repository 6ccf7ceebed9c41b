package com.taobao.hotcode2.integration.jboss;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JBossAS7ModuleTransformer extends JavassistBytecodeTransformer {
	@Override
	protected void transform(ClassLoader classLoader, ClassPool classPool, CtClass ctClass) throws Throwable {
		/** add the norbetro package right after the first List.add in the static initializer */
		ctClass.getClassInitializer().instrument(new ExprEditor() {
			// This flag ensures the extra add happens once, after the first List.add call in the
			// static initializer; later adds are untouched.
			private boolean first = true;
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getClassName().equals("java.util.List") && m.getMethodName().equals("add") && first) {
					// $_=$proceed($$) keeps the original add and its boolean result, and the same
					// list then also gets the package string.
					m.replace("$_=$proceed($$); $0.add(\"com.taobao.hotcode2\");");
					first = false;
				}
			}
		});
	}
}
