package com.taobao.hotcode2.res.remote;

/**
 * One entry of the remote change list: a file name under a mapped dest.
 */
public class HttpCListResult {

    /**
     * dest and name come from the same-named keys of one change-list JSON object; either is null
     * when its key is missing.
     */
    private String dest;
    private String name;

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
