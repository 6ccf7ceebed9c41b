// Stand-in for CloudEngine's class of this name, only the members the agent patches or tests call.
package com.alipay.cloudengine.extensions.equinox;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

/**
 * Its own class path stands for the kernel loader's ucp.
 */
public class KernelClasspathClassLoader extends URLClassLoader {
    protected KernelClasspathClassLoader ucp = this;
    protected org.osgi.framework.BundleContext bundleContext;

    public KernelClasspathClassLoader() {
        super(new URL[0]);
    }

    public void addURL(URL url) {
        super.addURL(url);
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return findLocalClass(name);
    }

    public Class<?> findLocalClass(String name) throws ClassNotFoundException {
        return super.findClass(name);
    }

    public URL findLocalResource(String name) {
        return findResource(name);
    }

    public Enumeration<URL> findLocalResources(String name) throws IOException {
        return findResources(name);
    }
}
