/*
 * Makes the framework treat every package name starting with com.taobao.hotcode2 as boot-delegated
 * by prepending an early return to isBootDelegationPackage; null and other names fall through to
 * the method's own logic.
 */
package com.taobao.hotcode2.integration.equinox;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class FrameworkTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        CtMethod method = ctClass.getMethod("isBootDelegationPackage", "(Ljava/lang/String;)Z");
        method.insertBefore(
                "if ($1 != null && $1.startsWith(\"com.taobao.hotcode2\")) {return true;}"
        );

    }
}
