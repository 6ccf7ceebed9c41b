package com.taobao.hotcode2.transformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassClassPath;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.LoaderClassPath;

import java.io.ByteArrayInputStream;

/**
 * Base of the transformers that change a class with javassist. The pool sees the classes of the
 * target loader first, then the agent's own classes, so that injected source can name both.
 */
public abstract class JavassistBytecodeTransformer implements BytecodeTransformer {

    /**
     * Dotted name of the class being transformed; one instance may serve several names.
     */
    protected String className;

    public byte[] transform(ClassLoader classLoader, String className, byte[] bytecode) throws Throwable {
        // A fresh pool per call keeps classes seen through different loaders apart. The true
        // argument appends the system class path.
        ClassPool classPool = new ClassPool(true);
        classPool.insertClassPath(new ClassClassPath(JavassistBytecodeTransformer.class));
        if (classLoader != null) {
            // insertClassPath puts a path in front. This loader, inserted last, is searched before
            // the agent's classes, and both before the system path.
            classPool.insertClassPath(new LoaderClassPath(classLoader));
        }
        addImports(classPool);
        // Set before the subclass transform runs so that it can read the current name.
        this.className = className;
        CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(bytecode));
        try {
            transform(classLoader, classPool, ctClass);
            return ctClass.toBytecode();
        } finally {
            // Removes the class from the pool even when the transform throws, so this CtClass
            // cannot be used afterwards.
            ctClass.detach();
        }
    }

    protected abstract void transform(ClassLoader classLoader, ClassPool classPool, CtClass ctClass)
            throws Throwable;

    /**
     * Packages whose simple names the injected source strings use.
     */
    protected void addImports(ClassPool classPool) {
        classPool.importPackage("java.util");
        classPool.importPackage("java.util.concurrent");
        classPool.importPackage("java.lang.ref");
        classPool.importPackage("java.lang.reflect");
        classPool.importPackage("java.io");
        classPool.importPackage("java.net");
        classPool.importPackage("com.taobao.hotcode2");
        classPool.importPackage("com.taobao.hotcode2.logging");
        classPool.importPackage("com.taobao.hotcode2.util");
        classPool.importPackage("com.taobao.hotcode2.integration");
        classPool.importPackage("com.taobao.hotcode2.integration.transforms");
        classPool.importPackage("com.taobao.hotcode2.reloader");
        classPool.importPackage("com.taobao.hotcode2.reloader.event");
        classPool.importPackage("com.taobao.hotcode2.res");
        classPool.importPackage("com.taobao.hotcode2.res.impl");
    }
}
