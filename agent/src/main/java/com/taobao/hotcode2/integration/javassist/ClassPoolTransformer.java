/*
 * Rewrites the ClassPool class so that its toClass(CtClass, ClassLoader, ProtectionDomain)
 * overload can hand a class to the reloader instead of defining it itself. It also tags the pool
 * as a ReloadableTypeMarker whose __type__ returns Javassist_Class_Pool. transform imports the
 * package held in pkg first, so the injected source can name CtClass briefly. It then adds the
 * interface and method and puts the getCodeFragement text at the start of toClass.
 */
package com.taobao.hotcode2.integration.javassist;

import com.taobao.hotcode2.integration.transforms.ReloadableTypeMarker;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

/**
 * 对javassist的ClassPool类进行改造
 */
public class ClassPoolTransformer extends JavassistBytecodeTransformer {
	
	private String pkg = "java" + String.valueOf('s') + "sist";

	@Override
	protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
		classPool.importPackage(pkg);
		ctClass.addInterface(classPool.get(ReloadableTypeMarker.class.getName()));
		ctClass.addMethod(CtNewMethod.make("public ReloadableType __type__() { "
					+ " return ReloadableType.Javassist_Class_Pool; }", ctClass));
		ctClass.getDeclaredMethod("toClass", new CtClass[] {classPool.get(pkg + ".CtClass"),
				classPool.get("java.lang.ClassLoader"),classPool.get("java.security.ProtectionDomain")}).
				insertBefore(getCodeFragement());
	}
	

	/**
	 * In the fragment, $0 is the pool, $1 the class, $2 the loader and $3 the protection domain.
	 * The first matching interface ends the scan. The original toClass body still runs when no
	 * interface matches, when defineReloadableClass returns null, or when a Throwable is caught
	 * and printed.
	 */
	private String getCodeFragement() {
		// Classes implementing an interface marked for reload are defined through the reloader.
		return ""
				+ "try {  "
				+ "CtClass[] intfs = $1.getInterfaces();"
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
					+ "Class result = null;"
					+ "if (addMethodRouter) {"
						+ "byte[] b = $1.toBytecode();"
						+ "result = ReloaderFactory.getInstance().defineReloadableClass($2, $1.getName(), b, $0, $3);"
					+ "}"
					+ "if (result != null) { return result; } "
				+ "} catch(Throwable t) { t.printStackTrace(); } ";
	}
	
}
