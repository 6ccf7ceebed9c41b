/*
 * Extends a kernel class loader so that extra library URLs reported by LibChangeChecker reach its
 * ucp field. This happens once at the end of each constructor and again whenever a local class
 * lookup fails. The added findLocalClass overrides the inherited one. It retries the superclass
 * lookup once after adding newly reported URLs, and otherwise rethrows the original exception.
 */
package com.taobao.hotcode2.integration.cloudengine;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

public class KernelAceClassLoaderTransformer extends JavassistBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass clazz) throws Throwable {
        CtConstructor[] ctConstructors = clazz.getConstructors();
        for (CtConstructor ctConstructor : ctConstructors) {
            // The code runs at the end of each constructor. An empty list from init adds nothing.
            // Each element is cast to URL.
            ctConstructor.insertAfter("{ List urls = com.taobao.hotcode2.integration.cloudengine.support.LibChangeChecker.init();"
                    + "if (urls.size() > 0 ) {                                                    "
                    + " for (int i = 0; i < urls.size(); i++) {                                   "
                    + "     ucp.addURL((URL)urls.get(i));                                      "
                    + "}                                                                      "
                    + "}"
                    + "}");
        }

        // If checkLibChange reports no URLs, the original ClassNotFoundException is rethrown.
        // Otherwise the URLs are added and the superclass is asked once more, and a failure on
        // that retry propagates unchanged.
        CtMethod m = CtNewMethod.make("public Class findLocalClass(String classname) throws ClassNotFoundException { " +
                "                                                                try { " +
                "                                                       return super.findLocalClass(classname);  " +
                "} catch (ClassNotFoundException e) {                                     " +
                "List urls = com.taobao.hotcode2.integration.cloudengine.support.LibChangeChecker.checkLibChange();      " +
                "if (urls.size() > 0 ) {                                                          " +
                "for (int i = 0; i < urls.size(); i++) {                                                                      " +
                "    ucp.addURL((URL)urls.get(i));                                            " +
                "}                                                                                " +
                "return super.findLocalClass(classname);     } " +
                "throw e;                                      } " +
                "                                                  }" +
                "                              ", clazz);
        // Javassist's addMethod rejects the method if the class already declares
        // findLocalClass(String).
        clazz.addMethod(m);
    }
}
