package com.taobao.hotcode2.integration.equinox;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public class FrameworkTransformer extends JavassistBytecodeTransformer {
	@Override
	protected void transform(ClassLoader classLoader, ClassPool classPool, CtClass ctClass) throws Throwable {
		CtMethod method = ctClass.getMethod("isBootDelegationPackage", "(Ljava/lang/String;)Z");
		// Names starting with the given package prefix are boot-delegated before the original
		// check runs. A null name falls through to it.
		method.insertBefore(
				"if ($1 != null && $1.startsWith(\"com.taobao.hotcode2\")) {return true;}");
	}
}
