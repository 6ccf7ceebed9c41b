package com.taobao.hotcode2.config;

/**
 * System.out 输出方式.
 *
 *
 */
public enum SysoutType {
    /**
     * Constant names are lowercase, so a valueOf lookup must match that case exactly.
     */
    before, after
}
