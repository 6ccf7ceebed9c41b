package com.alipay.cloudengine.extensions.equinox;

public class KernelAceClassLoader extends KernelClasspathClassLoader {
}
