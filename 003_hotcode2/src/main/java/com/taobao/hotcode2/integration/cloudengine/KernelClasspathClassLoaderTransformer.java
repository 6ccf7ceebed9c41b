package com.taobao.hotcode2.integration.cloudengine;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.NotFoundException;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

/**
 * Hooks the loader's local class and resource lookups so results can come from the adapter or the
 * integration workspace.
 */
public class KernelClasspathClassLoaderTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        classPool.importPackage("sun.misc");
        classPool.importPackage("java.io");
        classPool.importPackage("java.net");
        classPool.importPackage("com.taobao.hotcode2.integration");
        classPool.importPackage("com.taobao.hotcode2.adapter.jdk.classloader");

        // Injected code names KernelAceClassLoader unqualified, so this import must stay.
        classPool.importPackage("com.alipay.cloudengine.extensions.equinox");

        patchFindLocalClass(ctClass);
        patchFindLocalResource(ctClass);
        patchFindLocalResources(ctClass);
    }

    /**
     * Runs before the original body. The adapter lookup goes first. The workspace is tried only
     * when the loader's class is exactly KernelAceClassLoader, not a subclass. Null from both
     * falls through to the original lookup.
     */
    private void patchFindLocalClass(CtClass ctClass) throws CannotCompileException, NotFoundException {
        CtMethod findLocalClasses = ctClass.getMethod("findLocalClass", "(Ljava/lang/String;)Ljava/lang/Class;");
        findLocalClasses.insertBefore(
                "                                                                         " +
                        "Class __$$clazz = URLClassLoaderAdapter.findClass($0, $1);" +
                        "if (__$$clazz != null) return __$$clazz;" +
                        "if(this.getClass().equals(KernelAceClassLoader.class)) { " +
                        "  Class __$$clazz = IntegrationFactory.getInstance().loadClassFromWorkspace($0, $1);  " +
                        " if(__$$clazz != null)                                                    " +
                        " return __$$clazz;                                                                           " +
                        "}");
    }

    private void patchFindLocalResource(CtClass ctClass) throws NotFoundException, CannotCompileException {
        CtMethod findLocalResource = ctClass.getMethod("findLocalResource", "(Ljava/lang/String;)Ljava/net/URL;");
        // Runs after the original body and may swap its URL ($_) for a mapped one, only for
        // exactly KernelAceClassLoader; any exception is printed and the original result kept.
        findLocalResource.insertAfter(
                "                                    try {                                                                               " +
                        "      if(this.getClass().equals(KernelAceClassLoader.class)) {        " +
                        "         com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.URLResource($_), $1, $0);       " +
                        "                 if(result != null) $_ = result.toURL();                                                         " +
                        "      }                       } catch(Exception e) {                                                                                     " +
                        "           e.printStackTrace();                                                                               " +
                        "     }");
    }

    private void patchFindLocalResources(CtClass ctClass) throws Exception {
        CtMethod findLocalResources = ctClass.getDeclaredMethod("findLocalResources");
        // Only a non-null original Enumeration is offered for mapping; unlike the single-resource
        // hook, this applies to any loader class, and a null mapping keeps the original.
        findLocalResources.insertAfter("  if($_ != null) {                                                                                               " +
                "     try {                                                                                                          " +
                "     Enumeration result = IntegrationFactory.getInstance().findMappedResources($_, $1, $0);   " +
                "             if(result != null) $_ = result;                                                                        " +
                "         } catch(Exception e) {                                                                                         " +
                "             e.printStackTrace();                                                                                   " +
                "         }                                                                                                      " +
                "     }");
    }
}
