/*
 * Common type that a class named in plugin.properties must implement.
 */
package com.taobao.hotcode2.plugin;

public interface Plugin {
	String getName();
}
