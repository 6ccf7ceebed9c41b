/*
 * Points the inherited fast-class generator transformation at Spring's repackaged cglib by
 * importing its proxy and core packages and naming its reflect package.
 */
package com.taobao.hotcode2.integration.cglib.spring;

import com.taobao.hotcode2.integration.cglib.FastClassGeneratorTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;

public class SpringFastClassGeneratorTransformer extends FastClassGeneratorTransformer {


    @Override
    protected void addImports(ClassPool classPool) {
        super.addHotCodeImport(classPool);
        classPool.importPackage("org.springframework.cglib.proxy");
        classPool.importPackage("org.springframework.cglib.core");
    }

    /**
     * Returned with a trailing dot, so the value serves as a prefix rather than a bare package
     * name.
     */
    @Override
    protected String getFastClassPackageName(){
    	return "org.springframework.cglib.reflect.";
    }
}
