package com.taobao.hotcode2.integration.cglib.spring;

import com.taobao.hotcode2.integration.cglib.EnhancerTransformer;
import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

public class SpringEnhancerTransformer extends EnhancerTransformer {

    @Override
    protected void addImports(ClassPool classPool) {
        super.addHotCodeImport(classPool);
        classPool.importPackage("org.springframework.cglib.proxy");
        classPool.importPackage("org.springframework.cglib.core");
    }

    @Override
    protected void addReloadableType(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws CannotCompileException {
        // Tags the class as Spring_Cglib_Enhance through a generated __type__() method; the source
        // names ReloadableType unqualified, so the pool's imports must resolve it.
        ctClass.addMethod(
                CtNewMethod.make(
                        "public ReloadableType __type__() {  return ReloadableType.Spring_Cglib_Enhance; }", ctClass
                )
        );
    }
}
