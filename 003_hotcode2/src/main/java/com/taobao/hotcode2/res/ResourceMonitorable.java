package com.taobao.hotcode2.res;

/**
 * Resource that can report whether its content changed since it was last checked.
 */
public interface ResourceMonitorable {
    boolean modified();
    Resource getResource();
}
