/*
 * Points in a class's load and reload cycle that Reloader sends to listeners.
 */
package com.taobao.hotcode2.reloader.event;

public enum ClassReloaderEvent {

    // 类被加载
    CLASS_LOADED,
    // 类即将被重加载,允许listener对重加载做最后check.
    CLASS_BEFORE_RELOADED,
    // 类已被重加载完毕
    CLASS_RELOADED,
    // 类的依赖重加载完毕
    DEPENDENCY_CLASS_RELOADED
}
