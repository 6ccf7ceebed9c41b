/*
 * Plain holder for one resource mapping: dest is the mapped folder path, while the deprecated to
 * and saveto are extra strings that stay null unless set through the three-argument constructor or
 * the setters. No value is checked.
 */
package com.taobao.hotcode2.config.impl;

/**
 * an instance of Resource-mapping
 */
public class WorkspaceResourceMapping {
    /**
     * the mapped source folder
     *
     */
    private String dest;
    @Deprecated
    private String to;

    private String saveto;

    public WorkspaceResourceMapping(String dest) {
        this.dest = dest;
    }

    public WorkspaceResourceMapping(String dest,String to,String saveto){
        this.dest=dest;
        this.to=to;
        this.saveto=saveto;
    }
    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    @Deprecated
    public String getTo() {
        return to;
    }

    @Deprecated
    public void setTo(String to) {
        this.to = to;
    }

    public String getSaveto() {
        return saveto;
    }

    public void setSaveto(String saveto) {
        this.saveto = saveto;
    }

    /**
     * Only dest is printed, so a mapping shows as its folder path.
     */
    @Override
    public String toString() {
        return dest;
    }
}
