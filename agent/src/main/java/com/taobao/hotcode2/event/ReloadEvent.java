package com.taobao.hotcode2.event;

import java.io.Serializable;

/**
 * 用于获取通过热部署机制加载的新类<br>
 *
 */
public class ReloadEvent implements Serializable {

    /**
     * Fixed id keeps serialized events readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -5394736016258833357L;
    /**
     * this reloaded class of event
     */
    private final Class<?> reloadedClass;

    /**
     * Constructs a class reloaded event.
     *
     * @param reloadedClass the reloaded class
     */
    public ReloadEvent(Class<?> reloadedClass) {
        // Not checked for null; getReloadedClass returns whatever was passed in.
        this.reloadedClass = reloadedClass;
    }

    /**
     * get the reloaded class
     *
     * @return reloaded class
     */
    public Class<?> getReloadedClass() {
        return reloadedClass;
    }
}
