/*
 * Generic transformation from an F to a T. The input to apply is marked nullable, and equals is
 * redeclared on the interface.
 */
package com.taobao.hotcode2.third.party.lib.com.google.common.base;

import com.taobao.hotcode2.third.party.lib.com.google.common.annotations.GwtCompatible;

import javax.annotation.Nullable;

@GwtCompatible
public interface Function<F, T> {
	
	public T apply(@Nullable F input);
	
	public boolean equals(@Nullable Object object);
}
