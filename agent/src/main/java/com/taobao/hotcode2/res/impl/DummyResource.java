/*
 * Stands in for a resource that has no content: no bytes, a modification time of zero, and a URL
 * with protocol "http", host "dummy" and the given name as its file part. isDummyURL recognises
 * such URLs by protocol and host alone, and returns false for null.
 */
package com.taobao.hotcode2.res.impl;

import com.taobao.hotcode2.res.Resource;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 伪造的资源
 * 
 *
 */
public class DummyResource implements Resource {
    private String name;
    public DummyResource (String name) {
        this.name = name;
    }

    public byte[] getBytes() {
        return null;
    }

    public long lastModified() {
        return 0;
    }

    public URL toURL() {
        try {
            return new URL("http", "dummy", this.name);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public final static boolean isDummyURL(URL url) {
        if (url != null && url.getProtocol().equals("http") && url.getHost().equals("dummy")) {
            return true;
        }
        return false;
    }
}
