package com.taobao.hotcode2.util;

import java.util.jar.JarEntry;

/**
 * How JarUtil combines its entry filters.
 */
public enum FilterMode {

    /** An entry passes when every filter accepts it; no filters let every entry pass. */
    AND {
        public boolean accept(JarEntry jarEntry, JarUtil.JarEntryFilter[] filters) {
            for (JarUtil.JarEntryFilter filter : filters) {
                if (!filter.accept(jarEntry)) {
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * Decides how the answers of all filters combine for one entry. AND iterates the array, so it
     * must not be null.
     */
    public abstract boolean accept(JarEntry jarEntry, JarUtil.JarEntryFilter[] filters);
}
