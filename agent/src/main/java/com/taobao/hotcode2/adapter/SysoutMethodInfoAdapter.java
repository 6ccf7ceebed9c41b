package com.taobao.hotcode2.adapter;

/**
 * System.out 输出方式.
 *
 *
 */
public class SysoutMethodInfoAdapter {

    public enum Type {
        /**
         * Constant names are lowercase, so a valueOf lookup must match that case exactly.
         */
        before, after
    }
}
