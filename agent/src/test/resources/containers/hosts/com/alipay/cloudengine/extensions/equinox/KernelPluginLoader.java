package com.alipay.cloudengine.extensions.equinox;

public class KernelPluginLoader {
    public KernelPluginLoader(Object delegate) {
    }
}
