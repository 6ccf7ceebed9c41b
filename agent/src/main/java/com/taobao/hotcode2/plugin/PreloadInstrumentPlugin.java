package com.taobao.hotcode2.plugin;

import com.taobao.hotcode2.resource.ClassLoaderResourcePath;

/**
 * A plugin that can check its dependencies against a resource path and is started with a class
 * loader.
 */
public interface PreloadInstrumentPlugin extends Plugin {

    // interface for plugin start.
    void start(ClassLoader classLoader);

    // interface for plugin to check dependencies
    boolean checkDependencies(ClassLoaderResourcePath classLoaderResourcePath);
}
