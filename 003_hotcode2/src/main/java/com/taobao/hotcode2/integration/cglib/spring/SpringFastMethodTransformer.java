package com.taobao.hotcode2.integration.cglib.spring;

import com.taobao.hotcode2.integration.cglib.FastMethodTransformer;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;

public class SpringFastMethodTransformer extends FastMethodTransformer {

    @Override
    protected void addImports(ClassPool classPool) {
        super.addHotCodeImport(classPool);
        // Injected source must resolve cglib types from Spring's repackaged
        // org.springframework.cglib packages.
        classPool.importPackage("org.springframework.cglib.proxy");
        classPool.importPackage("org.springframework.cglib.core");
    }
}
