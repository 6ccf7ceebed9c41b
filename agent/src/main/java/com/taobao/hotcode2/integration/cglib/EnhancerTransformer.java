/*
 * Gives cglib's Enhancer working versions of the hooks that AbstractClassGeneratorTransformer adds
 * as defaults, so proxies of reloadable types are defined through the reloader and tied to their
 * superclass and interfaces. The type tag is added by an overridable method.
 */
package com.taobao.hotcode2.integration.cglib;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

public class EnhancerTransformer extends AbstractCglibBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool cp, CtClass ctClass) throws Throwable {
        // Reloadable only when a default class loader is set and the superclass or any interface
        // is a reloadable class. Example: loader set, superclass null, interfaces {A, B} with only
        // B reloadable: the superclass test is skipped and the loop returns true at B.
        ctClass.addMethod(CtNewMethod.make(
                "       protected boolean __isReloadable() {" +
                        "                                         if (getDefaultClassLoader() == null)" +
                        "                                          return false;" +
                        "                                                         Reloader reloader = ReloaderFactory.getInstance();" +
                        "                        if (superclass != null && reloader.isReloadableClass(superclass))" +
                        "             return true;" +
                        "                                                          if (interfaces != null)" +
                        "                                                       for (int i = 0; i < interfaces.length; i++)" +
                        "                                  if (reloader.isReloadableClass(interfaces[i]))" +
                        "                                 return true;" +
                        "                                                  return false;" +
                        "                                                             }", ctClass));
        // The interfaces and superclass are what __register registers the generator against.
        ctClass.addMethod(CtNewMethod.make(
                "protected Class[] __findDependentClasses() { return ClassUtil.toClassArray(interfaces, superclass); }", ctClass));
        addReloadableType(loader, cp, ctClass);
    }

    /**
     * Kept separate and protected so a subclass transformer can report a different ReloadableType.
     */
    protected void addReloadableType(ClassLoader loader, ClassPool cp, CtClass ctClass) throws CannotCompileException {
        ctClass.addMethod(CtNewMethod.make(
                "public ReloadableType __type__() {  return ReloadableType.Cglib_Enhance; }", ctClass));
    }
}
