/*
 * Extends the Javassist transformer's import set with the cglib proxy and core packages, so
 * injected source can name cglib types unqualified; addHotCodeImport adds only the inherited
 * imports.
 */
package com.taobao.hotcode2.integration.cglib;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;

public abstract class AbstractCglibBytecodeTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void addImports(ClassPool classPool) {
        super.addImports(classPool);
        classPool.importPackage("net.sf.cglib.proxy");
        classPool.importPackage("net.sf.cglib.core");
    }

    protected void addHotCodeImport(ClassPool classPool) {
        super.addImports(classPool);
    }
}
