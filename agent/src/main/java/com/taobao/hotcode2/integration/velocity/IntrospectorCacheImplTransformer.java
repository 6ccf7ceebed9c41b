/*
 * Rewrites Velocity's introspection cache class with javassist so that each instance registers
 * itself for class reload events and, when a class is reloaded, drops that class from its caches.
 * Every constructor registers the new instance, and the added onClassEvent does the clearing.
 */
package com.taobao.hotcode2.integration.velocity;

import com.taobao.hotcode2.reloader.event.ClassReloaderListener;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

/**
 * Makes Velocity's introspection cache forget a class when it is reloaded, so that the next
 * template that uses the class introspects its new version.
 */
public class IntrospectorCacheImplTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        // Adding the interface makes the injected priority and onClassEvent methods implement
        // ClassReloaderListener on the rewritten class.
        ctClass.addInterface(classPool.get(ClassReloaderListener.class.getName()));
        for (CtConstructor constructor : ctClass.getConstructors()) {
            // insertAfter runs on each normal return of every constructor, so only fully built
            // instances register; $0 is the instance itself in javassist source.
            constructor.insertAfter("ReloaderFactory.getInstance().addClassReloaderListener(WeakUtil.weak($0));");
        }
        ctClass.addMethod(CtNewMethod.make("public int priority() { return 100; }", ctClass));
        // Only CLASS_RELOADED acts; any other event returns at once. Both caches are cleared under
        // one lock on classMapCache, one keyed by the Class and the other by its name.
        CtMethod onClassEvent = CtNewMethod.make(
                "public void onClassEvent(ClassReloaderEvent event, Class clazz) {"
                        + "    if (event != ClassReloaderEvent.CLASS_RELOADED) return;"
                        + "    synchronized (classMapCache) {"
                        + "        classMapCache.remove(clazz);"
                        + "        classNameCache.remove(clazz.getName());"
                        + "    }"
                        + "    HotCodeSDKLogger.getLogger().info(Tag.RLD_CLS, \"Removed velocity introspection cache of \" + clazz);"
                        + "}", ctClass);
        // javassist leaves the stack size of the synchronized block too small
        onClassEvent.getMethodInfo().getCodeAttribute().computeMaxStack();
        // The method is added only once its stack size has been recomputed, so the class carries
        // the corrected code attribute.
        ctClass.addMethod(onClassEvent);
    }
}
