/*
 * Adds dynamic imports of norbetro.plugin and norbetro.plugin.* to a loader at the end of each
 * declared constructor, but only when that constructor's first argument is a BundleLoader. The two
 * ManifestElement entries are built through the reflected two-argument constructor, after it is
 * made accessible. They are handed over in a single addDynamicImportPackage call.
 */
package com.taobao.hotcode2.integration.cloudengine;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;

/**
 * 在构造方法之后插入代码，添加hotcode2插件包的动态导入
 */
public class KernelPluginLoaderTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass clazz) throws Throwable {
        // These are imported before insertAfter compiles the injected block, which names
        // BundleLoader and ManifestElement without package prefixes.
        classPool.importPackage("org.eclipse.osgi.framework.adaptor");
        classPool.importPackage("org.osgi.framework");
        classPool.importPackage("org.eclipse.osgi.internal.loader");
        classPool.importPackage("org.eclipse.osgi.util");

        // Because the block uses $1, every declared constructor needs at least one parameter; a
        // no-argument constructor makes insertAfter throw CannotCompileException out of transform.
        // insertAfter runs the added code only on a normal return.
        CtConstructor[] constructors = clazz.getDeclaredConstructors();
        for (CtConstructor constructor : constructors) {
            // Reflection failures are rethrown unchecked so a loader never silently lacks the
            // norbetro.plugin imports.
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
