package com.taobao.hotcode2.integration.cloudengine;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;

public class ExportPackageUtilsTransformer extends JavassistBytecodeTransformer {

	@Override
	protected void transform(ClassLoader loader, ClassPool classPool, CtClass clazz) throws Throwable {
		// internalFind遇到ibatis-sqlmap-2.3.4.726.jar时直接返回
		CtMethod[] ctMethods = clazz.getDeclaredMethods();
		for (CtMethod ctMethod : ctMethods) {
			if (ctMethod.getName().equals("internalFind")) {
				// $1 is the method's first argument. The bare return compiles only in a void
				// method.
				ctMethod.insertBefore("{if(!$1.isDirectory() && $1.getName().endsWith(\"ibatis-sqlmap-2.3.4.726.jar\")){" + "return;}" + "}");
			}
		}
	}
}
