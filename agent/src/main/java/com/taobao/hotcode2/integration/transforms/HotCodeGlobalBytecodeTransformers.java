/*
 * Keeps at most one transformer per class name in a concurrent map. Adding for a name already
 * present replaces the earlier transformer, and looking up an unknown name returns null.
 */
package com.taobao.hotcode2.integration.transforms;

import com.taobao.hotcode2.transformer.BytecodeTransformer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds one bytecode transformer per class name.
 */
public class HotCodeGlobalBytecodeTransformers {

    private final ConcurrentMap<String, BytecodeTransformer> transformers = new ConcurrentHashMap<String, BytecodeTransformer>();

    public void addTransformer(String className, BytecodeTransformer bytecodeTransformer){
        transformers.put(className, bytecodeTransformer);
    }

    public BytecodeTransformer getTransformer(String className){
        return transformers.get(className);
    }

}
