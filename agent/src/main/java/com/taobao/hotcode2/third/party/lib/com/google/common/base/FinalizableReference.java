/*
 * Declares a single no-argument callback, finalizeReferent, for implementing classes.
 */
package com.taobao.hotcode2.third.party.lib.com.google.common.base;

public interface FinalizableReference { 
	public void finalizeReferent();
}
