/*
 * Lets an object report, through __type__(), which ReloadableType it belongs to.
 */
package com.taobao.hotcode2.integration.transforms;

public interface ReloadableTypeMarker {
   
    ReloadableType __type__();
}
