/*
 * Boolean test on a value of type T. The input to apply is marked nullable, and equals is
 * redeclared.
 */
package com.taobao.hotcode2.third.party.lib.com.google.common.base;

import com.taobao.hotcode2.third.party.lib.com.google.common.annotations.GwtCompatible;

import javax.annotation.Nullable;

@GwtCompatible
public interface Predicate<T> {
	public boolean apply(@Nullable T input);
	
	public boolean equals(@Nullable Object object);
}
