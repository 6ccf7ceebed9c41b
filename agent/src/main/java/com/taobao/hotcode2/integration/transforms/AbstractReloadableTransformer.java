/*
 * Empty abstract base declaring ReloadableTransformer, adding no fields or methods.
 */
package com.taobao.hotcode2.integration.transforms;

public abstract class AbstractReloadableTransformer implements ReloadableTransformer {

}
