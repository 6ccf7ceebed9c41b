/*
 * Adapts the inherited fast-class transformation to Spring's repackaged cglib by importing its
 * proxy, core and reflect packages and supplying the reflect package as a prefix.
 */
package com.taobao.hotcode2.integration.cglib.spring;

import com.taobao.hotcode2.integration.cglib.FastClassTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;

public class SpringFastClassTransformer extends FastClassTransformer {


    @Override
    protected void addImports(ClassPool classPool) {
        super.addHotCodeImport(classPool);
        classPool.importPackage("org.springframework.cglib.proxy");
        classPool.importPackage("org.springframework.cglib.core");
        // Unlike the generator variant, this also imports reflect, so injected source can name
        // those types unqualified.
        classPool.importPackage("org.springframework.cglib.reflect");
    }

    @Override
    protected String getFastClassPackageName(){
    	return "org.springframework.cglib.reflect.";
    }
}
