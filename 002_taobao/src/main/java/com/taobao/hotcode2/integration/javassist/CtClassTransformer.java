package com.taobao.hotcode2.integration.javassist;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public class CtClassTransformer extends JavassistBytecodeTransformer {
	@Override
	protected void transform(ClassLoader classLoader, ClassPool classPool, CtClass ctClass) throws Throwable {
		// Only the javassist package is imported into the pool; the class bytecode itself is not
		// edited here.
		classPool.importPackage(String.valueOf("java") + "ssist");
	}

	/**
	 * This injects a prologue into every method named toClass. When any interface of this CtClass
	 * is marked for reload transformation by CRMManager, it adds
	 * __hotcode_instance_method_router__(int, Object[]) returning null before the class is built.
	 * Any Throwable is printed, and the original toClass then continues.
	 */
	private void old(CtClass ctClass) throws CannotCompileException {
		CtMethod[] methods = ctClass.getMethods();
		if (methods != null && methods.length > 0) {
			for (CtMethod m : methods) {
				if (m.getName().equals("toClass")) {
					m.insertBefore("try {"
							+ "                                                                                                         "
							+ "CtClass[] intfs = getInterfaces();                                                                        "
							+ "boolean addMethodRouter = false;                                                                          "
							+ "if (intfs != null && intfs.length > 0) {                                                                      "
							+ "for (int i = 0; i < intfs.length; i ++) {                                                                     "
							+ "CtClass intf = intfs[i];                                                                                  "
							+ "if (CRMManager.isHotCodeTransform4ReloadClass(intf.getClassPool().getClassLoader(), intf.getName())) {              "
							+ "addMethodRouter = true;                                                                                   "
							+ "break;                                                                                                }                                                                                                     "
							+ "}                                                                                                     "
							+ "}                                                                                                         "
							+ "if (addMethodRouter) {                                                                                        "
							+ "CtMethod methodRouter = new CtMethod(getClassPool().get(\"java.lang.Object\"), \"__hotcode_instance_method_router__\", new CtClass[] {CtClass.intType, getClassPool().get(\"java.lang.Object[]\")}, this);      "
							+ "methodRouter.setBody(\"{ return null; }\");                                                               "
							+ "addMethod(methodRouter);                                                                              }                                                                                                       } catch(Throwable t) { t.printStackTrace(); }");
				}
			}
		}
	}
}
