package com.taobao.hotcode2.adapter.jdk.reflect.common;

/**
 * What reflective calls through the routers of reloadable classes need.
 */
public class JdkReflectHelper {

    /**
     * The router arguments of a call: the call's arguments, then the method's name and
     * descriptor.
     */
    public static Object packageNewArguments(String name, String desc, Object[] args) {
        int length = args == null ? 0 : args.length;
        Object[] result = new Object[length + 2];
        if (length > 0) {
            System.arraycopy(args, 0, result, 0, length);
        }
        result[length] = name;
        result[length + 1] = desc;
        return result;
    }

    /**
     * The first class on the calling thread's stack that is neither the agent's nor reflection's
     * own.
     */
    public static Class<?> getCallerClass() {
        for (Class<?> c : CallerContext.INSTANCE.getClassContext()) {
            String name = c.getName();
            if (!name.startsWith("com.taobao.hotcode2.") && !name.startsWith("java.lang.reflect.")
                    && !name.startsWith("sun.reflect.") && !name.startsWith("jdk.internal.reflect.")) {
                return c;
            }
        }
        return null;
    }

    private static class CallerContext extends SecurityManager {

        private static final CallerContext INSTANCE = new CallerContext();

        @Override
        protected Class<?>[] getClassContext() {
            return super.getClassContext();
        }
    }
}
