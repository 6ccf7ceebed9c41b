/**
 * Treats every parameter in this package as non-null unless it is annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.taobao.hotcode2.third.party.lib.com.google.common.base;

import javax.annotation.ParametersAreNonnullByDefault;
