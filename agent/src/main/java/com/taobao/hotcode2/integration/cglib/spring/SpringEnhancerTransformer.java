/*
 * Adapts the inherited enhancer transformation to Spring's repackaged cglib. Source compiled into
 * a class resolves names against Spring's cglib proxy and core packages. Each transformed class
 * also gains a __type__ method that reports its reloadable kind.
 */
package com.taobao.hotcode2.integration.cglib.spring;

import com.taobao.hotcode2.integration.cglib.EnhancerTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

public class SpringEnhancerTransformer extends EnhancerTransformer {
	@Override
    protected void addImports(ClassPool classPool) {
		super.addHotCodeImport(classPool);
		classPool.importPackage("org.springframework.cglib.proxy");
		classPool.importPackage("org.springframework.cglib.core");
	}

	@Override
	protected void addReloadableType(ClassLoader loader, ClassPool classPool, CtClass clazz) throws CannotCompileException {
		// The body names ReloadableType unqualified, so that name must resolve through packages
		// already imported into the pool before this method runs.
		CtMethod m = CtNewMethod.make("public ReloadableType __type__() { " +
                " return ReloadableType.Spring_Cglib_Enhance; }", clazz);
	    clazz.addMethod(m);
	}
}
