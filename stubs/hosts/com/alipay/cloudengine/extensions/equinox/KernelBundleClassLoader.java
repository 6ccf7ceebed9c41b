// Stand-in for CloudEngine's class of this name, only the members the agent patches or tests call.
package com.alipay.cloudengine.extensions.equinox;

public class KernelBundleClassLoader {
    public org.osgi.framework.Bundle getBundle() {
        return null;
    }

    public org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate getDelegate() {
        return null;
    }
}
