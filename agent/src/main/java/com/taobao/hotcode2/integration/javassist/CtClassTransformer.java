/*
 * transform only imports a package into the pool, so that later injected source can use its types
 * by short name. old prefixes each method named toClass with code that runs on the CtClass being
 * converted: the code scans that class's interfaces and, if CRMManager marks any of them for
 * reload, adds an Object __hotcode_instance_method_router__(int, Object[]) method whose body
 * returns null.
 */
package com.taobao.hotcode2.integration.javassist;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class CtClassTransformer extends JavassistBytecodeTransformer {
	
	@Override
	protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
		classPool.importPackage("java" + String.valueOf('s') + "sist");
	}
	
	private void old(CtClass ctClass) throws CannotCompileException {
		CtMethod[] methods = ctClass.getMethods();
		if (methods != null && methods.length > 0) {
			for (CtMethod m : methods) {
				if (m.getName().equals("toClass")) {
					// getMethods also returns inherited methods, so every toClass overload gets
					// this prefix. A Throwable is printed, and toClass continues.
					m.insertBefore("try {                                                                                                         "
							+ "CtClass[] intfs = getInterfaces();"
							+ "boolean addMethodRouter = false;"
							+ "if (intfs != null && intfs.length > 0) {"
							+ "for (int i = 0; i < intfs.length; i ++) {"
							+ "CtClass intf = intfs[i];  "
							+ "if (CRMManager.isHotCodeTransform4ReloadClass(intf.getClassPool().getClassLoader(), intf.getName())) {"
							+ "addMethodRouter = true;"
							+ "break;"
							+ "}"
							+ "}"
							+ "}"
							+ "if (addMethodRouter) {"
							+ "CtMethod methodRouter = new CtMethod(getClassPool()."
							+ "get(\"java.lang.Object\"), \"__hotcode_instance_method_router__\", new CtClass[] {CtClass.intType, getClassPool().get(\"java.lang.Object[]\")}, this);      "
							+ "methodRouter.setBody(\"{ return null; }\");      "
							+ "addMethod(methodRouter);  "
							+ "}"
							+ "} catch(Throwable t) { t.printStackTrace(); }");
				}
			}
		}
	}
}
