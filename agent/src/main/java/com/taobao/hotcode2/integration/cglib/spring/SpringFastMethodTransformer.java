/*
 * Adapts the inherited fast-method transformation to Spring's repackaged cglib by adding the
 * agent's imports and then Spring's cglib proxy and core packages to the Javassist pool.
 */
package com.taobao.hotcode2.integration.cglib.spring;

import com.taobao.hotcode2.integration.cglib.FastMethodTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;

public class SpringFastMethodTransformer extends FastMethodTransformer {


    @Override
    protected void addImports(ClassPool classPool) {
        super.addHotCodeImport(classPool);
        classPool.importPackage("org.springframework.cglib.proxy");
        classPool.importPackage("org.springframework.cglib.core");
    }

}
