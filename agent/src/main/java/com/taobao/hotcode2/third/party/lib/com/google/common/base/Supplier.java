/*
 * Generic source of values of type T through a single no-argument get.
 */
package com.taobao.hotcode2.third.party.lib.com.google.common.base;

import com.taobao.hotcode2.third.party.lib.com.google.common.annotations.GwtCompatible;

@GwtCompatible
public interface Supplier<T> {
	
	public T get();
}
