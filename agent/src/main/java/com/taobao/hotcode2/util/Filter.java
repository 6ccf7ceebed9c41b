package com.taobao.hotcode2.util;

/**
 * Single-method predicate; JarUtil.JarEntryFilter narrows it to jar entries.
 */
public interface Filter<T> {
    /**
     * accept return true
     */
    public boolean accept(T element);
}
