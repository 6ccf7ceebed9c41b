/*
 * Rewrites the loaded ClassInfo class so its cache takes part in class reloading. The class is
 * made a ClassReloaderListener. Each instance built through the Class-argument constructor
 * registers itself, wrapped by WeakUtil.weak, with the reloader factory. getInstance passes its
 * argument to checkAndReload before its own body runs. Added priority and onClassEvent methods
 * complete the listener. On a CLASS_RELOADED event, onClassEvent evicts cached entries from
 * CLASS_INFO_MAP, so later getInstance calls rebuild them.
 */
package norbetro.plugin.ibatis.transform;

import com.taobao.hotcode2.reloader.event.ClassReloaderListener;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

import norbetro.plugin.ibatis.transform.base.AbstractIBatisBytecodeTransformer;

public class ClassInfoTransformer extends AbstractIBatisBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool,
                             CtClass ctClass) throws Throwable {

        // The interface is added before the methods that implement it, and before $0 is handed to
        // addClassReloaderListener, which takes a listener.
        ctClass.addInterface(classPool.get(ClassReloaderListener.class.getName()));

        // insertAfter puts the registration at the end of the constructor, so an instance is
        // registered only after its original constructor body has finished.
        ctClass.getDeclaredConstructor(
                classPool.get(new String[]{Class.class.getName()}))
                .insertAfter(
                        "ReloaderFactory.getInstance().addClassReloaderListener(WeakUtil.weak($0));");

        // $1 is getInstance's first argument, so the reload check sees the class being looked up
        // before any cached entry is returned.
        ctClass.getDeclaredMethod("getInstance")
                .insertBefore(
                        "ReloaderFactory.getInstance().checkAndReload($1);");


        // The priority is a fixed 100 for every instance.
        ctClass.addMethod(CtNewMethod.make("public int priority() { return 100; }",
                ctClass ));

        // drop cached ClassInfo entries for any subclass of a reloaded class
        CtMethod onClassEventMethod = CtNewMethod.make(""
                + "            public void onClassEvent(ClassReloaderEvent eventType, Class clazz) {      "
                + "if (eventType != ClassReloaderEvent.CLASS_RELOADED) {             return;                                                   }                                                             "
                + "synchronized(CLASS_INFO_MAP) {                                    "
                + "Iterator iter = CLASS_INFO_MAP.keySet().iterator();           "
                + "while(iter.hasNext()) {                                           "
                + "Class c = (Class)iter.next();                                 "
                + "if (clazz.isAssignableFrom(c)) {                                  "
                + "iter.remove();                                            }                                                         }                                                         }                                                         }                                                           ",
                ctClass);

        // Other events return at once. Keys are removed through the iterator while holding the
        // map's own monitor, so nothing else locking that map can change it during the scan.
        ctClass.addMethod(onClassEventMethod);
    }
}
