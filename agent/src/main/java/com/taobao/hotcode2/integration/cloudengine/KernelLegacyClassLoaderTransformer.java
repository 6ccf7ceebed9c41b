/*
 * Adds a toString to the transformed class that returns the symbolic name of the bundle reached
 * through its bundleContext field.
 */
package com.taobao.hotcode2.integration.cloudengine;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

public class KernelLegacyClassLoaderTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass clazz) throws Throwable {
        // Any Throwable along that chain, such as one caused by a null bundleContext, falls back
        // to the superclass toString. A null symbolic name is returned as is.
        String toStringMethod = "  public String toString() {" +
                "                              try {        " +
                "                                     " +
                "                     return this.bundleContext.getBundle().getSymbolicName();" +
                "    } catch (Throwable e) {" +
                "                                                             " +
                "         return super.toString();" +
                "                                        " +
                " }" +
                " }                              ";
        CtMethod m = CtNewMethod.make(toStringMethod, clazz);
        // Javassist's addMethod rejects the method if the class already declares toString().
        clazz.addMethod(m);
    }

}
