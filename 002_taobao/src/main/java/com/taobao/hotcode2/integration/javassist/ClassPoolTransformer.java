package com.taobao.hotcode2.integration.javassist;

import com.taobao.hotcode2.integration.transforms.ReloadableTypeMarker;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

public class ClassPoolTransformer extends JavassistBytecodeTransformer {
	/**
	 * This evaluates to "javassist" and is used both as the imported package and to build the
	 * CtClass type name.
	 */
	private String pkg = String.valueOf("java") + "ssist";

	@Override
	protected void transform(ClassLoader classLoader, ClassPool classPool, CtClass ctClass) throws Throwable {
		classPool.importPackage(pkg);
		// This marks the pool class as a ReloadableTypeMarker whose __type__ reports
		// Javassist_Class_Pool.
		ctClass.addInterface(classPool.get(ReloadableTypeMarker.class.getName()));
		ctClass.addMethod(
				CtNewMethod.make(
						"public ReloadableType __type__() {" + "  return ReloadableType.Javassist_Class_Pool; }",
						ctClass));

		// This selects toClass(CtClass, ClassLoader, ProtectionDomain). If that overload or a
		// parameter type is missing, the exception leaves transform uncaught.
		CtMethod toClass = ctClass.getDeclaredMethod("toClass", // ctClass, loader, domain
				new CtClass[] { classPool.get(pkg + ".CtClass"), classPool.get("java.lang.ClassLoader"),
						classPool.get("java.security.ProtectionDomain") });

		toClass.insertBefore(getCodeFragement());
	}

	/**
	 * Prologue for toClass: if any interface of $1 is one CRMManager marks for reload
	 * transformation, the bytecode is defined through the reloader and that class is returned. No
	 * matching interface, a null result, or any Throwable (printed) falls through to the original
	 * toClass.
	 */
	private String getCodeFragement() {
		StringBuilder sb = new StringBuilder();
		sb.append("try {");
		sb.append("                                                                                                         ");
		sb.append(
				"CtClass[] intfs = $1.getInterfaces();                                                                     ");
		sb.append(
				"boolean addMethodRouter = false;                                                                          ");
		sb.append(
				"if (intfs != null && intfs.length > 0) {                                                                      ");
		sb.append(
				"for (int i = 0; i < intfs.length; i ++) {                                                                     ");
		sb.append(
				"CtClass intf = intfs[i];                                                                                  ");
		sb.append(
				"if (CRMManager.isHotCodeTransform4ReloadClass(intf.getClassPool().getClassLoader(), intf.getName())) {              ");
		sb.append(
				"addMethodRouter = true;                                                                                   ");
		sb.append(
				"break;                                                                                                }                                                                                                     ");
		sb.append(
				"}                                                                                                     ");
		sb.append(
				"}                                                                                                     ");
		sb.append(
				"Class result = null;                                                                                      ");
		sb.append(
				"if (addMethodRouter) {                                                                                        ");
		sb.append(
				"byte[] b = $1.toBytecode();                                                                               ");
		sb.append(
				"result = ReloaderFactory.getInstance().defineReloadableClass($2, $1.getName(), b, $0, $3);            }                                                                                                         ");
		sb.append(
				"if (result != null) { return result; }                                                                  ");
		sb.append("} catch(Throwable t) { t.printStackTrace(); }");
		return sb.toString();
	}
}
