/*
 * Reacts to file events under one watched base directory by rerunning auto config for the event's
 * root path. The output directory comes from AutoConfigUtil.sourceMappings, keyed by the base
 * given at construction. Creations, modifications and renames trigger a rerun; deletions do
 * nothing.
 */
package com.taobao.hotcode2.antx;

import net.contentobjects.jnotify.JNotifyListener;

public class AutoconfigFileListener implements JNotifyListener {

    private String src;

    public AutoconfigFileListener(String src) {
        this.src = src;
    }

    @Override
    public void fileCreated(int wd, String rootPath, String name) {
        autoconf(rootPath);
    }

    @Override
    public void fileDeleted(int wd, String rootPath, String name) {
    }

    @Override
    public void fileModified(int wd, String rootPath, String name) {
        autoconf(rootPath);
    }

    @Override
    public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
        autoconf(rootPath);
    }

    /**
     * A base without a recorded mapping skips the rerun.
     */
    private void autoconf(String source) {
        String dest = AutoConfigUtil.sourceMappings.get(src);
        if (dest != null) {
            AutoConfigUtil.doAutoConfig(new String[] {source}, new String[] {dest});
        }
    }

}
