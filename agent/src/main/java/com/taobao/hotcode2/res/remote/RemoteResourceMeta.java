package com.taobao.hotcode2.res.remote;

import java.io.File;

/**
 * What the agent knows of one file or directory it has copied from the remote workspace: where it
 * lies here, its name and dest there, and the server's Last-Modified value for it.
 */
public class RemoteResourceMeta {

    /**
     * Fixed at construction. name, dest and lastModified start null and are filled in later.
     */
    private final File localFile;
    private String name;
    private String dest;
    /**
     * Kept as the server's header text and never parsed.
     */
    private String lastModified;

    public RemoteResourceMeta(File localFile) {
        this.localFile = localFile;
    }

    public File getLocalFile() {
        return localFile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}
