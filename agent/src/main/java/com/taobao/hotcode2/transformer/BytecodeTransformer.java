package com.taobao.hotcode2.transformer;

/**
 * Rewrites the class file of one class as it is loaded.
 */
public interface BytecodeTransformer {

    /**
     * @param className dotted name of the class
     * @return the new class file, or null or an empty array to leave the class as it is
     */
    byte[] transform(ClassLoader classLoader, String className, byte[] bytecode) throws Throwable;
}
