/*
 * Forces bean definition overriding on in the no-argument constructor: every
 * setAllowBeanDefinitionOverriding call made there runs with true as its argument.
 */
package norbetro.plugin.webx3.transformer.support;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.MethodCall;

import norbetro.plugin.webx3.transformer.base.AbstractWebx3BytecodeTransformer;

/**
 * 在无参构造函数中强制允许覆盖bean定义
 * 
 */
public class WhatEverXmlApplicationContextTransformer extends
		AbstractWebx3BytecodeTransformer {
	@Override
	protected void transform(ClassLoader loader, ClassPool classPool,
			CtClass ctClass) throws Throwable {
		// "()V" is the descriptor of the no-argument constructor; if the class has none,
		// NotFoundException propagates out of transform.
		CtConstructor constructor = ctClass
				.getConstructor("()V");
		constructor.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				// Calls are matched by method name alone, whatever their owner class or signature.
				if (m.getMethodName().equals("setAllowBeanDefinitionOverriding")) {
					// $1 = true overwrites the first argument and $proceed($$) then makes the
					// original call, so setAllowBeanDefinitionOverriding(false) runs as
					// setAllowBeanDefinitionOverriding(true).
					m.replace("$1 = true; $_ = $proceed($$);");
				}
			}
		});
	}

}
