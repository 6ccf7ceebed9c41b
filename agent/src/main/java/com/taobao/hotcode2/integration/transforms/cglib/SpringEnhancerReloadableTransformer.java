/*
 * Supplies SpringEnhancerClassAdapter as the adapter for the inherited enhancer transformation of
 * Spring-packaged CGLIB proxies.
 */
package com.taobao.hotcode2.integration.transforms.cglib;

import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;

public class SpringEnhancerReloadableTransformer extends EnhancerReloadableTransformer {

    @Override
    protected Class<? extends ClassVisitor> getAdapterClass() {
      return SpringEnhancerClassAdapter.class;
    }
}
