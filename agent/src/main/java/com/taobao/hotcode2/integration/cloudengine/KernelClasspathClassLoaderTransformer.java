/*
 * Hooks a kernel classpath class loader into the agent. Class lookups first consult the agent's
 * URL class loader adapter and then, for an exact KernelAceClassLoader, the workspace. Resource
 * lookups pass their results through the integration factory's mapping. transform imports the
 * packages the injected source names, patches the three lookup methods, and then adds
 * addClasspathEntry. Every snippet is compiled against the same pool, so the imports must come
 * first.
 */
package com.taobao.hotcode2.integration.cloudengine;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;
import com.taobao.hotcode2.third.party.lib.javassist.NotFoundException;

/**
 * patch findLocalClass、findLocalResource、findLocalResources，并添加addClasspathEntry方法
 */
public class KernelClasspathClassLoaderTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass clazz) throws Throwable {
        //导入包
        classPool.importPackage("sun.misc");
        classPool.importPackage("java.io");
        classPool.importPackage("java.net");
        // Together with the imports below, these let the injected code write IntegrationFactory,
        // URLClassLoaderAdapter, KernelAceClassLoader and URL without package prefixes.
        classPool.importPackage("com.taobao.hotcode2.integration");

        classPool.importPackage("com.taobao.hotcode2.adapter.jdk.classloader");
        classPool.importPackage("com.alipay.cloudengine.extensions.equinox");
        classPool.importPackage("org.eclipse.osgi.baseadaptor.loader");
        classPool.importPackage("org.eclipse.osgi.baseadaptor.bundlefile");

        //patch findLocalClass
        patchFindLocalClass(clazz);

        //patch findLocalResource
        patchFindLocalResource(clazz);

        //patch findLocalResources, 对于返回值为Enumeration的函数进行patch
        patchFindLocalResources(clazz);

        // add method. 将传入的url添加到ucp中
        CtMethod m = CtNewMethod.make("  public void addClasspathEntry(Object[] urls) throws Exception{" +
                "    if (bundleContext.getBundle().getSymbolicName().equals(\"ce-kernel-synthetic-spring\")) return;" +
                "" +
                "    for(int i = 0; i < urls.length; i++) {        " +
                "        URL url = (URL) urls[i];                                               " +
                "        ucp.addURL(url);                                                      " +
                "    }                                     " +
                "}                              ", clazz);
        // The added addClasspathEntry does nothing for the ce-kernel-synthetic-spring bundle. For
        // any other bundle it casts each element to URL, so a non-URL element throws
        // ClassCastException after the earlier elements have already been added.
        clazz.addMethod(m);
    }

    /**
     * patch findLocalClass
     */
    private void patchFindLocalClass(CtClass clazz) throws CannotCompileException, NotFoundException {
        // The lookup uses both name and descriptor, so only the findLocalClass that takes a String
        // and returns Class is patched.
        CtMethod findLocalClass = clazz.getMethod("findLocalClass", "(Ljava/lang/String;)Ljava/lang/Class;");
        // Lookup order: the adapter is tried first on every instance. Next, only when the runtime
        // class is exactly KernelAceClassLoader and not a subclass, the workspace is tried. If
        // both give null, the original body runs.
        findLocalClass.insertBefore("                                                                         " +
                "   Class __$$clazz = URLClassLoaderAdapter.findClass($0, $1);" +
                "if (__$$clazz != null) return __$$clazz;" +
                "if(this.getClass().equals(KernelAceClassLoader.class)) { " +
                "  Class __$$clazz = IntegrationFactory.getInstance().loadClassFromWorkspace($0, $1); " +
                "  if(__$$clazz != null)                                                    " +
                "       return __$$clazz;                                                                          " +
                "}");
    }

    /**
     * patch findLocalResource
     */
    private void patchFindLocalResource(CtClass clazz) throws NotFoundException, CannotCompileException {
        CtMethod findLocalResource = clazz.getMethod("findLocalResource", "(Ljava/lang/String;)Ljava/net/URL;");
        // This runs after the original body, with its result in $_. For an exact
        // KernelAceClassLoader, a non-null mapped resource replaces the URL and a null one keeps
        // it. Any exception is printed and the original URL is returned. $_ is wrapped in a
        // URLResource even when it is null.
        findLocalResource.insertAfter("                                    try {                                                                                                      if(this.getClass().equals(KernelAceClassLoader.class)) {   " +
                "     com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.URLResource($_), $1, $0); " +
                "       if(result != null) $_ = result.toURL();                                                                " +
                "}                       } catch(Exception e) {                                                                                     e.printStackTrace();                                                                               }");
    }

    /**
     * Unlike the other two patches, this applies to every instance, not only KernelAceClassLoader.
     * It is skipped when the original method returns null.
     */
    private void patchFindLocalResources(CtClass clazz) throws Exception {
        // getDeclaredMethod by name alone requires this class itself to declare
        // findLocalResources, and it patches the first declared method with that name.
        CtMethod findLocalResources = clazz.getDeclaredMethod("findLocalResources");
		// A null mapped result keeps the original Enumeration, and so does an exception, which is
		// printed.
		findLocalResources.insertAfter("  if($_ != null) {                                                                                               try {                                                                                                          Enumeration result = IntegrationFactory.getInstance().findMappedResources($_, $1, $0);                     if(result != null) $_ = result;                                                                        } catch(Exception e) {                                                                                         e.printStackTrace();                                                                                   }                                                                                                      }");
    }
}
