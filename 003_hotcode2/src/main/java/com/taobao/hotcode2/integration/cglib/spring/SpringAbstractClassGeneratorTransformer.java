package com.taobao.hotcode2.integration.cglib.spring;

import com.taobao.hotcode2.integration.cglib.AbstractClassGeneratorTransformer;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;

public class SpringAbstractClassGeneratorTransformer extends AbstractClassGeneratorTransformer {

    @Override
    protected void addImports(ClassPool classPool) {
        super.addHotCodeImport(classPool);
        // Spring repackages cglib under org.springframework.cglib, so injected source must resolve
        // names from these packages.
        classPool.importPackage("org.springframework.cglib.proxy");
        classPool.importPackage("org.springframework.cglib.core");
    }
}
