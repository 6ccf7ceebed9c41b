/*
 * Looks up class files and other resources through a class loader held only by a weak reference,
 * so this path does not keep the loader alive. Class lookups turn a class name into a resource
 * name with TypeUtil and then share the resource lookup. The existence checks just test the
 * returned URL for null.
 */
package com.taobao.hotcode2.resource;

import com.taobao.hotcode2.util.TypeUtil;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassLoaderResourcePath implements ResourcePath {

    private final WeakReference<ClassLoader> weakClassLoader;

    public ClassLoaderResourcePath(ClassLoader classLoader){
        this.weakClassLoader = new WeakReference<ClassLoader>(classLoader);
    }

    public URL getClassResource(String canonicalClassName) {
        return getResource(TypeUtil.getClassResourceName(canonicalClassName));
    }

    @Override
    public URL getResource(String resourceName) {
       ClassLoader classLoader = weakClassLoader.get();
       // Once the loader has been garbage collected, every lookup returns null, so both existence
       // checks report false.
       if(classLoader == null) {
           return null;
       }
       // A URLClassLoader is searched only through its own URLs via findResource, which skips
       // parent delegation. Other loaders use getResource, which may delegate.
       if(classLoader instanceof URLClassLoader) {
           return ((URLClassLoader)classLoader).findResource(resourceName);
       }else {
           return classLoader.getResource(resourceName);
       }
    }

    public boolean isClassExisted(String canonicalClassName) {
        URL resource = getClassResource(canonicalClassName);
        return resource != null;
    }

    @Override
    public boolean isResourceExisted(String resourceName) {
        URL resource = getResource(resourceName);
        return resource != null;
    }
}
