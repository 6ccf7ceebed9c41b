/*
 * Bean for one remote directory listing entry: its name and a Boolean file flag, both null until
 * set.
 */
package com.taobao.hotcode2.res.remote;

/**
 * One entry of a remote directory listing.
 */
public class HttpDirResult {

    private Boolean file;
    private String name;

    public Boolean getFile() {
        return file;
    }

    public void setFile(Boolean file) {
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
