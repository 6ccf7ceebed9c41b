package com.taobao.hotcode2.integration.jboss;

import java.lang.reflect.Modifier;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class JBossAS7BooleanPathFilterTransformer extends JavassistBytecodeTransformer {

	@Override
	protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass)
			throws Throwable {
		// The class must be public too; a public field in a non-public class is still not
		// reachable from ModuleClassLoader in another package.
		ctClass.setModifiers(ctClass.getModifiers() | Modifier.PUBLIC);
		// TRUE is referenced from code injected into other classes, so it has to be public
		CtField f = ctClass.getDeclaredField("TRUE");
		f.setModifiers(f.getModifiers() | Modifier.PUBLIC);
		
	}

}
