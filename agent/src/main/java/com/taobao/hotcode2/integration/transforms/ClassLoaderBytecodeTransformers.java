/*
 * Registry of bytecode transformers: one list that applies to every class, plus one list per class
 * name. Both kinds are copy-on-write lists, and the per-name lists live in a concurrent map, so
 * several threads can register and look up at once. A lookup by name creates the list for that
 * name on demand. Any non-null name therefore yields a list, and adding to that list registers the
 * transformer.
 */
package com.taobao.hotcode2.integration.transforms;

import com.taobao.hotcode2.transformer.BytecodeTransformer;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClassLoaderBytecodeTransformers {
    
    private final List<BytecodeTransformer> globalTransformers = new CopyOnWriteArrayList<BytecodeTransformer>();
    private final ConcurrentMap<String, List<BytecodeTransformer>> transformers = new ConcurrentHashMap<String, List<BytecodeTransformer>>();

    /**
     * Returns the transformers that apply to every class.
     *
     * @return the global transformers.
     */
    public List<BytecodeTransformer> getGlobalTransformers() {
        return globalTransformers;
    }

    /**
     * Adds a transformer that applies to every class.
     *
     * @param transformer a bytecode transformer
     */
     public void addGlobalTransformer(BytecodeTransformer transformer) {
        globalTransformers.add(transformer);
    }

    /**
     * Even a plain read creates and stores an empty list for an unknown name, so the map gains an
     * entry for each distinct name looked up.
     */
    public List<BytecodeTransformer> getTransformers(String className){
        return getTransformers(className, true);
    }

    public void addTransformer(String className, BytecodeTransformer transformer){
        getTransformers(className, true).add(transformer);
    }

    /**
     * The map is read again after putIfAbsent so that, when two threads race, both get the one
     * stored list. Without that, one thread could add its transformer to a discarded list.
     */
    private List<BytecodeTransformer> getTransformers(String className, boolean createWhenNull){
        List<BytecodeTransformer> bytecodeTransformers = transformers.get(className);
        if(bytecodeTransformers == null && createWhenNull){
            bytecodeTransformers = new CopyOnWriteArrayList<BytecodeTransformer>();
            transformers.putIfAbsent(className, bytecodeTransformers);
        }
        return transformers.get(className);
    }

    @Override
    public String toString() {
        return "ClassLoaderBytecodeTransformers [globalTransformers=" + globalTransformers + ", transformers="
                + transformers + "]";
    }
    
    
}
