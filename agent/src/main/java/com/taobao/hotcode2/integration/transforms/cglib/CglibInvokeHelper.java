/*
 * Static helpers that generated proxy code calls with an argument array whose last two slots hold
 * a method name and descriptor; the earlier slots are the real call arguments. getNewMethod uses
 * the name and descriptor to find, on the proxy's superclass chain, a reflected Method whose
 * latest class version, as a class reloader sees it, declares that method.
 */
package com.taobao.hotcode2.integration.transforms.cglib;

import com.taobao.hotcode2.reloader.CRMManager;
import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.structure.HotCodeMethod;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;

import java.lang.reflect.Method;

public abstract class CglibInvokeHelper {

    /**
     * Walks upward from the proxy's direct superclass. It skips classes that have no reloader or
     * whose latest version lacks the name and descriptor. It returns the first public method from
     * getMethods whose name and ASM descriptor both match, or null if none does; a null proxy or
     * an array shorter than two also gives null.
     */
    public static Method getNewMethod(final Object proxy, final Object[] args) {

        if (proxy == null || args.length < 2) return null;

        String methodName = getMethodName(args);
        String methodDesc = getMethodDesc(args);

        for (Class<?> superClass = proxy.getClass().getSuperclass();
             superClass != null;
             superClass = superClass.getSuperclass()) {

            ClassReloader classReloader = CRMManager.getClassReloader(superClass);
            if (classReloader == null) continue;

            HotCodeMethod method = classReloader.getLatestClass().getMethodByNameAndDesc(methodName, methodDesc);
            if (method == null) continue;

            Method[] ms = superClass.getMethods();
            if (ms == null) continue;

            for (Method m : ms) {

                if (!m.getName().equals(methodName) || !methodDesc.equals(Type.getMethodDescriptor(m)))
                    continue;

                return m;
            }
        }

        return null;
    }

    /**
     * Needs at least two elements: for [a, b, "foo", "(II)V"] it returns [a, b].
     */
    public static Object[] getOriginParam(final Object[] args) {
        Object[] origin = new Object[args.length - 2];
        for (int i = 0; i < args.length - 2; i++)
            origin[i] = args[i];
        return origin;
    }

    public static String getMethodName(final Object[] args) {
        return (String) args[args.length - 2];
    }

    public static String getMethodDesc(final Object[] args) {
        return (String) args[args.length - 1];
    }

}
