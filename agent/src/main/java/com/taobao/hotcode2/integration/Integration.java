/*
 * Declares how the agent links into host containers and frameworks: it can register a
 * BytecodeTransformer for target class names, for a class loader, or for both, load a class from
 * the workspace through a given loader, map one resource or an enumeration of resources, and
 * report whether the container has started.
 */
package com.taobao.hotcode2.integration;

import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.transformer.BytecodeTransformer;

import java.net.URL;
import java.util.Enumeration;

/**
 * 与第三方系统串联的接口.
 *
 *
 */
public interface Integration {
    void addBytecodeTransformer(BytecodeTransformer bytecodeTransformer,
                                ClassLoader classLoader, String... targetClassNames);

    void addBytecodeTransformer(BytecodeTransformer bytecodeTransformer, String... targetClassNames);

    void addBytecodeTransformer(BytecodeTransformer bytecodeTransformer, ClassLoader targetClassLoader);

    Class<?> loadClassFromWorkspace(ClassLoader classLoader, String className);

    Resource findMappedResource(Resource resource, String name, ClassLoader classLoader);

    Enumeration<URL> findMappedResources(Enumeration<URL> resources, String name, ClassLoader classLoader);

    boolean isContainerStarted();

}
