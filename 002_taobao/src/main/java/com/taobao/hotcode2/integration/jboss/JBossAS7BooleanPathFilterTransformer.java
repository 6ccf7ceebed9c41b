package com.taobao.hotcode2.integration.jboss;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.Modifier;

public class JBossAS7BooleanPathFilterTransformer extends JavassistBytecodeTransformer {
	@Override
	protected void transform(ClassLoader classLoader, ClassPool classPool, CtClass ctClass) throws Throwable {
		/**
		 * make the class and its TRUE filter public
		 */
		ctClass.setModifiers(ctClass.getModifiers() | Modifier.PUBLIC);
		// Public access is needed because the finishHotCode2URL method added to ModuleClassLoader
		// reads BooleanPathFilter.TRUE from another package.
		CtField field = ctClass.getDeclaredField("TRUE");
		field.setModifiers(field.getModifiers() | Modifier.PUBLIC);
	}
}
