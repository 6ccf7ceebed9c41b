/*
 * Contract for rewriting class bytes at two points: before a class is defined, and for a class
 * that is already defined. Each returns new bytes built from the loader, the class identity, the
 * original bytes and a generator object.
 */
package com.taobao.hotcode2.integration.transforms;

public interface ReloadableTransformer {
    
    /**
     * 一个类定义前的字节码转换方法
     */
    byte[] defineTransform(ClassLoader loader, String className, byte[] classfileBuffer, Object generator);
    
    /**
     * 已经定义完成类的字节码转换方法
     */
    byte[] redefineTransform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, Object generator);
    
}
