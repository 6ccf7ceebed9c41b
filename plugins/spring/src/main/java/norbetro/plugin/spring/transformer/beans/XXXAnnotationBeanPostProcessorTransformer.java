/*
 * Rewrites a Spring annotation bean post-processor class so that each instance registers itself as
 * a class-reload listener and drops its cached injection metadata when a class is reloaded.
 * transform adds the listener interface, puts registration code at the end of every constructor,
 * and then adds the priority and onClassEvent methods that the interface requires. The source
 * strings use simple names, which resolve through the imports the base class sets up.
 */
package norbetro.plugin.spring.transformer.beans;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.reloader.event.ClassReloaderListener;
import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

public class XXXAnnotationBeanPostProcessorTransformer
    extends AbstractSpringBytecodeTransformer {

  protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass)
      throws Throwable {
    ctClass.addInterface(classPool.get(ClassReloaderListener.class.getName()));
    CtConstructor[] cts = ctClass.getConstructors();
    // A class with no declared constructors gets no registration code, because the loop only walks
    // the constructors Javassist reports.
    if (cts != null && cts.length > 0) {
      for (CtConstructor ctc : cts) {
        // $0 is Javassist's name for this inside the body, so each new instance passes through
        // WeakUtil.weak before it is registered; insertAfter runs the code only when a constructor
        // returns normally.
        ctc.insertAfter("ReloaderFactory.getInstance().addClassReloaderListener(WeakUtil.weak($0));");
      }
    }

    classReloaderListener(ctClass);
  }

  private void classReloaderListener(CtClass ctClass) {
    try {
      // A fixed value of 101 is returned as this listener's priority.
      ctClass.addMethod(CtNewMethod.make("          public int priority() {                                                                       return 101;                                                                           }", ctClass));
      // Only CLASS_RELOADED events remove anything. The cache entry is looked up by the Class
      // object first (Spring up to 3.1); else every entry built for the class goes (Spring 3.2+
      // keys by bean name, or class name for unnamed beans). The transformed class must declare
      // injectionMetadataCache, or compilation fails.
      CtMethod m = CtNewMethod.make("            public void onClassEvent(ClassReloaderEvent event, Class clazz) {                                  if (event != ClassReloaderEvent.CLASS_RELOADED) return;                                        if(injectionMetadataCache.containsKey(clazz)) {                                                    injectionMetadataCache.remove(clazz);                                                          HotCodeSDKLogger.getLogger().info(Tag.SPRING, \"Success to remove metadata cache for class: \" + clazz + \" \" + event);      } else {                                  Iterator it = injectionMetadataCache.values().iterator();                                      while (it.hasNext()) { if (ReflectionUtil.getFieldValue(it.next(), \"targetClass\") == clazz) { it.remove();                                                HotCodeSDKLogger.getLogger().info(Tag.SPRING, \"Success to remove metadata cache for class name: \" + clazz.getName() + \" \" + event); } }      }                                                                                          }", ctClass);
      ctClass.addMethod(m);
    } catch (CannotCompileException e) {
     // A compile failure is logged and not rethrown, so transform still returns normally.
     HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Failed to add onClassEvent for XXXAnnotationBeanPostProcessor, ", e);
    }
  }

}
