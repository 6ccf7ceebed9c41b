package com.taobao.hotcode2.integration.tomcat;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.NotFoundException;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

/**
 * Records the container's start around the start of a web application context, so a Tomcat
 * started without Catalina (embedded) is marked started too. Catalina.start, where it runs, sets
 * the started time again when it ends.
 */
public class StandardContextTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        try {
            CtMethod start;
            // getDeclaredMethod throws NotFoundException when this class does not itself declare
            // the method, which selects the older name. If neither exists, the second exception
            // reaches the outer catch and is logged.
            try {
                // Tomcat 7 and later
                start = ctClass.getDeclaredMethod("startInternal");
            } catch (NotFoundException e) {
                // Tomcat 5.5 and 6
                start = ctClass.getDeclaredMethod("start");
            }
            start.insertBefore("HotCodeEnv.setStartingTime();");
            // insertAfter runs only when start returns normally, so a failed start sets no started
            // time.
            start.insertAfter("HotCodeEnv.setStartedTime();");
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for StandardContext.start", e);
        }
    }
}
