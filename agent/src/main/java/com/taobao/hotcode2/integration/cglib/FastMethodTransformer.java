/*
 * Makes each instance of the transformed class a listener for reloads of the class behind its fc
 * field: every constructor registers the new instance, and on CLASS_RELOADED the instance looks up
 * its index again from fc using its member's name and parameter types.
 */
package com.taobao.hotcode2.integration.cglib;

import com.taobao.hotcode2.reloader.event.ClassReloaderListener;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

public class FastMethodTransformer extends AbstractCglibBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool cp, CtClass ctClass) throws Throwable {
        //implements interfaces
        ctClass.addInterface(cp.get(ClassReloaderListener.class.getName()));

        CtConstructor[] constructors = ctClass.getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            // insertAfter runs after the constructor body, so fc.getJavaClass() sees the value the
            // body left in fc.
            constructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloaderListener(fc.getJavaClass(), WeakUtil.weak(this));");
        }

        ctClass.addMethod(CtNewMethod.make("public int priority() { return 90; }", ctClass));
        // Other events are ignored. member is cast to Method; if it is not one, the
        // ClassCastException is caught with any lookup error and printed, and index keeps its old
        // value.
        ctClass.addMethod(CtNewMethod.make("public void onClassEvent(ClassReloaderEvent event, Class clazz) {" +
                "                  if (event != ClassReloaderEvent.CLASS_RELOADED) return;" +
                "                  try {" +
                "                                                                        Method method = (Method) member;" +
                "                                         index = fc.getIndex(method.getName(), method.getParameterTypes());    }  catch (Throwable t) {" +
                "                                                     t.printStackTrace();" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t    }                                                                        }" +
                "", ctClass));
    }
}
