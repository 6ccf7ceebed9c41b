/*
 * Widens what selected bundle class loaders can see by adding dynamic package imports when each
 * declared constructor finishes. The injected code reads the bundle through $0.getBundle() and the
 * delegate through $0.getDelegate(), so both must be available by the end of the constructor body.
 * Only a delegate that is a BundleLoader is changed; otherwise the block does nothing. Every
 * import is built as a pair, the exact package plus its .* wildcard, through the same reflected
 * two-argument ManifestElement constructor.
 */
package com.taobao.hotcode2.integration.cloudengine;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;

/**
 * 在构造方法之后插入代码，为相关bundle添加hotcode2插件包等的动态导入
 */
public class KernelBundleClassLoaderTransformer extends JavassistBytecodeTransformer {

    /**
     * Each addDynamicImportPackage call receives one group of pairs: two elements for
     * norbetro.plugin, six for spring, sofa and cloudengine, and two for velocity. For example, a
     * name containing cloudengine, sofa and the kernel synthetic marker makes three calls that add
     * ten elements in all. A name containing only cloudengine makes one call that adds two.
     */
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass clazz) throws Throwable {
        // These imports come before insertAfter compiles the block, so ClassLoaderDelegate,
        // BundleLoader and ManifestElement resolve unqualified. A missing package makes
        // compilation fail with CannotCompileException out of transform.
        classPool.importPackage("org.eclipse.osgi.framework.adaptor");
        classPool.importPackage("org.osgi.framework");
        classPool.importPackage("org.eclipse.osgi.internal.loader");
        classPool.importPackage("org.eclipse.osgi.util");

        // The block uses $0 rather than $1, so it compiles even for a constructor with no
        // parameters. Exceptions thrown before the try, such as from getBundle or getDelegate,
        // escape the constructor without being wrapped.
        CtConstructor[] constructors = clazz.getDeclaredConstructors();
        for (CtConstructor constructor : constructors) {
            // Filters by substring of the bundle symbolic name, so any name containing spring,
            // ibatis, cloudengine or sofa matches; a null symbolic name throws here. Every match
            // gets the norbetro.plugin imports. Names containing sofa also get spring, sofa and
            // cloudengine package imports, and com.alipay.cloudengine.kernel.synthetic names also
            // get velocity. A name can match both extra branches. Reflection failures are rethrown
            // unchecked, failing construction.
            constructor.insertAfter("{                                                                   " +
                    "String bundleSymbolicName = $0.getBundle().getSymbolicName();" +
                    "if (bundleSymbolicName.contains(\"spring\") || bundleSymbolicName.contains(\"ibatis\") || bundleSymbolicName.contains(\"cloudengine\") || bundleSymbolicName.contains(\"sofa\") ) {" +
                    "ClassLoaderDelegate delegate = $0.getDelegate(); " +
                    "   if (delegate instanceof BundleLoader) {                                            " +
                    "       try {                                                                        " +
                    "           BundleLoader bundleLoader = (BundleLoader)delegate;                                " +
                    "           Constructor cons = ManifestElement.class.getDeclaredConstructor(new Class[]{String.class, String[].class});" +
                    "           cons.setAccessible(true);                                                     " +
                    "           ManifestElement obj1 = (ManifestElement)cons.newInstance(new Object[]{\"norbetro.plugin\", new String[]{\"norbetro.plugin\"}}); " +
                    "           ManifestElement obj2 = (ManifestElement)cons.newInstance(new Object[]{\"norbetro.plugin.*\", new String[]{\"norbetro.plugin.*\"}});  " +
                    "           bundleLoader.addDynamicImportPackage(new ManifestElement[]{obj1, obj2});     " +
                    "           if(bundleSymbolicName.contains(\"sofa\")){" +
                    "               ManifestElement obj3 = (ManifestElement)cons.newInstance(new Object[]{\"org.springframework\", new String[]{\"org.springframework\"}});  " +
                    "               ManifestElement obj4 = (ManifestElement)cons.newInstance(new Object[]{\"org.springframework.*\", new String[]{\"org.springframework.*\"}});  " +
                    "               ManifestElement obj5 = (ManifestElement)cons.newInstance(new Object[]{\"com.alipay.sofa\", new String[]{\"com.alipay.sofa\"}});  " +
                    "               ManifestElement obj6 = (ManifestElement)cons.newInstance(new Object[]{\"com.alipay.sofa.*\", new String[]{\"com.alipay.sofa.*\"}});  " +
                    "               ManifestElement obj7 = (ManifestElement)cons.newInstance(new Object[]{\"com.alipay.cloudengine\", new String[]{\"com.alipay.cloudengine\"}});  " +
					"               ManifestElement obj8 = (ManifestElement)cons.newInstance(new Object[]{\"com.alipay.cloudengine.*\", new String[]{\"com.alipay.cloudengine.*\"}});  " +
                    "               bundleLoader.addDynamicImportPackage(new ManifestElement[]{obj3, obj4, obj5, obj6, obj7, obj8});     " +
					"           }" +
			        //对com.alipay.cloudengine.kernel.synthetic加入对org.apache.velocity的动态导入
			        "           if(bundleSymbolicName.contains(\"com.alipay.cloudengine.kernel.synthetic\")) {" +
					"               ManifestElement obj9 = (ManifestElement)cons.newInstance(new Object[]{\"org.apache.velocity\", new String[]{\"org.apache.velocity\"}});  " +
					"               ManifestElement obj10 = (ManifestElement)cons.newInstance(new Object[]{\"org.apache.velocity.*\", new String[]{\"org.apache.velocity.*\"}});  " +
					"               bundleLoader.addDynamicImportPackage(new ManifestElement[]{obj9, obj10});     " +
					"           }" +
                    "       } catch (Exception e) {                                                        " +
                    "           throw new RuntimeException(e);                                             " +
                    "       }                                                                               " +
                    "   }                                                                              " +
                    "}}");
        }
    }
}
