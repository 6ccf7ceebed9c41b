package com.taobao.hotcode2.constant;

/**
 * Names and descriptors of what the agent adds to reloadable classes.
 */
public class HotCodeConstant {

    /**
     * Both marks are matched anywhere in the name by isManageClass, not only as a prefix or
     * suffix.
     */
    public static final String SHADOW_CLASS_MARK = "$$S$";
    public static final String ASSIST_CLASS_MARK = "$$A$";

    public static final String HOTCODE_CLINIT = "__hotcode_clinit__";
    public static final String HOTCODE_STATIC_METHOD_ROUTER = "__hotcode_static_method_router__";
    public static final String HOTCODE_INSTANCE_METHOD_ROUTER = "__hotcode_instance_method_router__";
    public static final String HOTCODE_PRIVATE_INSTANCE_METHOD_ROUTER = "__hotcode_private_instance_method_router__";
    public static final String HOTCODE_PACKAGE_INSTANCE_METHOD_ROUTER = "__hotcode_package_instance_method_router__";

    /**
     * In standard JVM descriptor form every router has the same shape, Object (int, Object[]).
     */
    private static final String ROUTER_DESC = "(I[Ljava/lang/Object;)Ljava/lang/Object;";
    public static final String HOTCODE_STATIC_METHOD_ROUTER_DESC = ROUTER_DESC;
    public static final String HOTCODE_INSTANCE_METHOD_ROUTER_DESC = ROUTER_DESC;
    public static final String HOTCODE_PRIVATE_INSTANCE_METHOD_ROUTER_DESC = ROUTER_DESC;
    public static final String HOTCODE_PACKAGE_INSTANCE_METHOD_ROUTER_DESC = ROUTER_DESC;

    /**
     * True for the shadow and assist classes the agent generates.
     */
    public static boolean isManageClass(String className) {
        return className.contains(SHADOW_CLASS_MARK) || className.contains(ASSIST_CLASS_MARK);
    }

    /**
     * True for the routers and the static initialiser the agent adds to a reloadable class.
     */
    public static boolean isHotCodeAddedMethod(String methodName) {
        // The routers are matched by prefix, so a name that extends a router name also counts,
        // while the static initialiser must match exactly.
        return methodName.equals(HOTCODE_CLINIT) || methodName.startsWith(HOTCODE_STATIC_METHOD_ROUTER)
                || methodName.startsWith(HOTCODE_INSTANCE_METHOD_ROUTER)
                || methodName.startsWith(HOTCODE_PRIVATE_INSTANCE_METHOD_ROUTER)
                || methodName.startsWith(HOTCODE_PACKAGE_INSTANCE_METHOD_ROUTER);
    }
}
