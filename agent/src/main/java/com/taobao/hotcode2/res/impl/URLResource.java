package com.taobao.hotcode2.res.impl;

import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;
import com.taobao.hotcode2.util.ResourceUtils;

import java.io.IOException;
import java.net.URL;

/**
 * A resource named by a URL: a file, an entry in a jar, or anything a URL handler can read.
 */
public class URLResource implements Resource {

    private final URL url;

    public URLResource(URL url) {
        this.url = url;
    }

    public byte[] getBytes() {
        try {
            // The IOException is rethrown unchecked, so callers of getBytes see no checked
            // exception.
            return IOUtils.toByteArray(url);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The file's time for a file URL, the jar's for an entry in a jar file, else 0.
     */
    public long lastModified() {
        // An entry in a jar takes the jar file's time, so any change to the jar counts as a change
        // to every entry.
        URL fileUrl = ResourceUtils.isJarURL(url) ? ResourceUtils.extractJarFileURL(url) : url;
        if (ResourceUtils.isFileURL(fileUrl)) {
            return ResourceUtils.getFile(fileUrl).lastModified();
        }
        // A value of 0 means MonitorResource never reports this resource as modified.
        return 0;
    }

    public URL toURL() {
        return url;
    }

    public String toString() {
        return url.toString();
    }
}
