package com.taobao.hotcode2.integration.cglib.spring;

import com.taobao.hotcode2.integration.cglib.FastClassGeneratorTransformer;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;

public class SpringFastClassGeneratorTransformer extends FastClassGeneratorTransformer {

    @Override
    protected void addImports(ClassPool classPool) {
        super.addHotCodeImport(classPool);
        // Lets injected source name cglib types as Spring repackages them, under
        // org.springframework.cglib.
        classPool.importPackage("org.springframework.cglib.proxy");
        classPool.importPackage("org.springframework.cglib.core");
    }

}
