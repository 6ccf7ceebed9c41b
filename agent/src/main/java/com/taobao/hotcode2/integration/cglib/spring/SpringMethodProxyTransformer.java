/*
 * Adapts the inherited method-proxy transformation to Spring's repackaged cglib by importing its
 * proxy and core packages and supplying the proxy package as a prefix.
 */
package com.taobao.hotcode2.integration.cglib.spring;

import com.taobao.hotcode2.integration.cglib.MethodProxyTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;

public class SpringMethodProxyTransformer extends MethodProxyTransformer {


    @Override
    protected void addImports(ClassPool classPool) {
        super.addHotCodeImport(classPool);
        classPool.importPackage("org.springframework.cglib.proxy");
        classPool.importPackage("org.springframework.cglib.core");
    }


    /**
     * The trailing dot makes the value usable as a prefix.
     */
    @Override
    protected String getMethodProxyPackageName(){
        return "org.springframework.cglib.proxy.";
    }

}
