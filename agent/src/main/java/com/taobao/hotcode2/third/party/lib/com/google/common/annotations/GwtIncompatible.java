/*
 * Marks methods and requires a string value. CLASS retention keeps it in class files but not at
 * run time.
 */
package com.taobao.hotcode2.third.party.lib.com.google.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@GwtCompatible
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface GwtIncompatible {
	String value();
}
