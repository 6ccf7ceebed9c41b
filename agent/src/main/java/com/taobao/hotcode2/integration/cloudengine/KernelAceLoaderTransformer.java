/*
 * Gives a loader that is built with a BundleLoader argument dynamic imports of norbetro.plugin and
 * its subpackages. After each declared constructor finishes, the injected block builds two
 * ManifestElement entries by reflection, one for the exact package name and one for the wildcard.
 * It passes both entries in one addDynamicImportPackage call.
 */
package com.taobao.hotcode2.integration.cloudengine;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;

/**
 * 在KernelAceLoader的构造方法之后，插入代码
 */
public class KernelAceLoaderTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass clazz) throws Throwable {
        // These imports let the injected source name BundleLoader and ManifestElement without
        // package prefixes. The block is compiled when insertAfter runs, so the imports must be in
        // place before the loop.
        classPool.importPackage("org.eclipse.osgi.framework.adaptor");
        classPool.importPackage("org.osgi.framework");
        classPool.importPackage("org.eclipse.osgi.internal.loader");
        classPool.importPackage("org.eclipse.osgi.util");

        // Declared constructors include non-public ones, so every constructor is patched. The
        // block refers to $1, so it compiles only for constructors that take at least one
        // parameter; a no-argument constructor makes insertAfter throw CannotCompileException out
        // of transform.
        CtConstructor[] constructors = clazz.getDeclaredConstructors();
        for (CtConstructor constructor : constructors) {
            // Only runs when the first argument is a BundleLoader. The ManifestElement constructor
            // is not public, hence the setAccessible call. Any reflection failure is rethrown
            // unchecked, so construction fails rather than running without the norbetro.plugin
            // imports.
            constructor.insertAfter("{                                                                       " +
                    "   if ($1 instanceof BundleLoader) {                                            " +
                    "       try {                                                                        " +
                    "           BundleLoader bundleLoader = (BundleLoader)$1;                                " +
                    "           Constructor cons = ManifestElement.class.getDeclaredConstructor(new Class[]{String.class, String[].class});" +
                    "           cons.setAccessible(true);                                                     " +
                    "           ManifestElement obj1 = (ManifestElement)cons.newInstance(new Object[]{\"norbetro.plugin\", new String[]{\"norbetro.plugin\"}}); " +
                    "           ManifestElement obj2 = (ManifestElement)cons.newInstance(new Object[]{\"norbetro.plugin.*\", new String[]{\"norbetro.plugin.*\"}});  " +
                    "           bundleLoader.addDynamicImportPackage(new ManifestElement[]{obj1, obj2});     " +
                    "       } catch (Exception e) {                                                        " +
                    "           throw new RuntimeException(e);                                             " +
                    "       }                                                                               " +
                    "   }                                                                              " +
                    "}");
        }
    }
}
