package com.taobao.hotcode2.resource;

import java.net.URL;

/**
 * A place where resources are looked up by name.
 */
public interface ResourcePath {

    /**
     * Returns null when nothing is found under the name.
     */
    URL getResource(String resourceName);

    boolean isResourceExisted(String resourceName);
}
