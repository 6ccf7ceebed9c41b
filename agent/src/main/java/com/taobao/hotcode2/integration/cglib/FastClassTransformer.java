/*
 * Adds a public generator field, typed as FastClass$Generator under the package from
 * getFastClassPackageName, to the class being transformed; FastClassGeneratorTransformer's
 * rewritten create() assigns it. Subclasses can override the package method to target another
 * package.
 */
package com.taobao.hotcode2.integration.cglib;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.Modifier;

public class FastClassTransformer extends AbstractCglibBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool cp, CtClass ctClass) throws Throwable {
        CtField generatorField = new CtField(cp.get(getFastClassPackageName() + "FastClass$Generator"),
                "generator", ctClass);
        generatorField.setModifiers(Modifier.PUBLIC);
        ctClass.addField(generatorField);
    }

    protected String getFastClassPackageName() {
        return "net.sf.cglib.reflect.";
    }
}
