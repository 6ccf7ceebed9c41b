/*
 * Marker annotation with no members, default retention and no declared target.
 */
package com.taobao.hotcode2.third.party.lib.com.google.common.annotations;

@GwtCompatible
public @interface VisibleForTesting {}
