/*
 * Static lookup from a ReloadableType to one shared transformer instance. The map is filled once
 * during class initialization with the cglib fast-class, cglib enhancer, Spring cglib enhancer and
 * javassist class-pool transformers.
 */
package com.taobao.hotcode2.integration.transforms;

import com.taobao.hotcode2.integration.transforms.cglib.EnhancerReloadableTransformer;
import com.taobao.hotcode2.integration.transforms.cglib.FastClassReloadableTransformer;
import com.taobao.hotcode2.integration.transforms.cglib.SpringEnhancerReloadableTransformer;
import com.taobao.hotcode2.integration.transforms.javassist.ClassPoolReloadableTransformer;

import java.util.HashMap;
import java.util.Map;

public abstract class IntegrationTransformFactory {

    /**
     * Written only during class initialization; every later access here only reads it.
     */
    public static final Map<ReloadableType, ReloadableTransformer> INTEGRATION_CLASS_PROCESSOR_HOLDER = new HashMap<ReloadableType, ReloadableTransformer>();

    static {
        INTEGRATION_CLASS_PROCESSOR_HOLDER.put(ReloadableType.Cglib_Fast_Class, new FastClassReloadableTransformer());
        INTEGRATION_CLASS_PROCESSOR_HOLDER.put(ReloadableType.Cglib_Enhance, new EnhancerReloadableTransformer());
        INTEGRATION_CLASS_PROCESSOR_HOLDER.put(ReloadableType.Spring_Cglib_Enhance, new SpringEnhancerReloadableTransformer());
        INTEGRATION_CLASS_PROCESSOR_HOLDER.put(ReloadableType.Javassist_Class_Pool, new ClassPoolReloadableTransformer());
    }

    /**
     * Returns null for any type that the static block does not put, and hands every caller the
     * same instance for a given type.
     */
    public static ReloadableTransformer getReloadableTransformer(ReloadableType type){
        return INTEGRATION_CLASS_PROCESSOR_HOLDER.get(type);
    }

}
