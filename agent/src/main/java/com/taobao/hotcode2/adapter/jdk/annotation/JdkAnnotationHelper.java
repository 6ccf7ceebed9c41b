package com.taobao.hotcode2.adapter.jdk.annotation;

import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.util.HotCodeUtil;

/**
 * Annotations read from a shadow class may name the agent's managed classes; reflection must show
 * the classes they stand for.
 */
public class JdkAnnotationHelper {

    /**
     * The name of the class a managed (shadow or assist) annotation type stands for, e.g.
     * "a.Tag$$S$2" gives "a.Tag"; null for any other annotation type.
     */
    public static String getOriginAnnotationClassName(Class<?> annotationType) {
        String name = annotationType.getName();
        // Null, not the name itself, for other types, so a caller can tell a managed type apart
        // from one that needs no mapping.
        return HotCodeConstant.isManageClass(name) ? HotCodeUtil.getOriginClassName(name) : null;
    }
}
