/*
 * Instruments Catalina.start() so that each call named nanoTime inside it also reports a time to
 * HotCodeEnv: the first as the starting time, every later one as the started time. Each value is
 * divided by 1,000,000 to turn nanoseconds into milliseconds. A failure to find or edit start() is
 * logged, and the method is left as it was.
 */
package com.taobao.hotcode2.integration.tomcat;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.MethodCall;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class CatalinaTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(
            ClassLoader loader,
            ClassPool classPool,
            CtClass ctClass) throws Throwable {
        try {
            CtMethod start = ctClass.getDeclaredMethod("start");
            start.instrument(new ExprEditor() {

                // Lives in this one editor; instrument visits calls in bytecode order, so the flag
                // marks the first nanoTime call in the method.
                private boolean first = true;

                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    if (m.getMethodName().equals("nanoTime")) {
                        if (first) {
                            // $proceed($$) makes the original call and $_ keeps its result, so
                            // start() still sees the same value; for example, 7,250,000,000 ns is
                            // reported as 7250 ms.
                            m.replace("$_=$proceed($$); HotCodeEnv.setStartingTime($_/1000000); ");
                            first = false;
                        } else {
                            m.replace("$_=$proceed($$); HotCodeEnv.setStartedTime($_/1000000); ");
                        }
                    }
                }

            });
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for Catalina.start()", e);
        }
    }
}
