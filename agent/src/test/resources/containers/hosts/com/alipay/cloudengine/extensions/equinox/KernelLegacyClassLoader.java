package com.alipay.cloudengine.extensions.equinox;

public class KernelLegacyClassLoader {
    org.osgi.framework.BundleContext bundleContext;
}
