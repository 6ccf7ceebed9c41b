package com.alipay.cloudengine.extensions.equinox;

public class KernelAceLoader {
    public KernelAceLoader(Object delegate) {
    }
}
