/*
 * Empty marker interface with no methods; implementing it only tags a type.
 */
package com.taobao.hotcode2.adapter.marker;

public interface HotCodeGenConstructorMarker {
	
}
