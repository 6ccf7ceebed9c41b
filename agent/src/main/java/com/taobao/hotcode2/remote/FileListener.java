/*
 * Receives JNotify file events and records each change in the shared
 * HotCode2RemoteServer.CHANGE_INFOS map, which the /clist handler drains. Every event kind goes
 * through regisetChange. It keys the entry as dest + "/" + name, so repeated events on one file
 * collapse into one entry until it is drained. Names starting with "." are not recorded.
 * CHANGE_INFOS must already exist, and the server's start methods create it before adding watches.
 */
package com.taobao.hotcode2.remote;

import java.util.HashMap;
import java.util.Map;

import net.contentobjects.jnotify.JNotifyListener;

public class FileListener implements JNotifyListener {

    private int basespaceLength;

    private String basespace;

    public FileListener(String basespace) {
        // The extra one lets the substring in regisetChange also drop the separator that follows
        // the root.
        this.basespaceLength = basespace.length() + 1;
        this.basespace = basespace;
    }

    public void fileRenamed(int wd, String rootPath, String oldName,
                            String newName) {
        print("renamed " + rootPath + " : " + oldName + " -> " + newName);
        // Only the new name is checked and recorded. The old name is logged but gets no entry.
        if (!newName.startsWith(".")) {
            regisetChange(rootPath, newName);
        }
    }

    public void fileModified(int wd, String rootPath, String name) {
        if (name.startsWith(".")) {
            return;
        }
        print("modified " + rootPath + " : " + name);
        regisetChange(rootPath, name);
    }

    private void regisetChange(String rootPath, String name) {
        String dest = rootPath;
        // Example: root "/p", rootPath "/p/webroot" and name "css\a.css" give dest "webroot" and
        // key "webroot/css/a.css". When rootPath equals the root, dest keeps the full path.
        if (rootPath.contains(basespace) && !rootPath.equals(basespace)) {
            dest = rootPath.substring(basespaceLength);
        }
        dest = dest.replace("\\", "/");
        name = name.replace("\\", "/");
        Map<String, String> info = HotCode2RemoteServer.CHANGE_INFOS.get(dest + "/" + name);
        // An existing entry is left as it is, so only the first event for a key adds one.
        if (info == null) {
            info = new HashMap<String, String>();
            info.put("name", name);
            info.put("dest", dest);
            HotCode2RemoteServer.CHANGE_INFOS.put(dest + "/" + name, info);
        }
    }

    public void fileDeleted(int wd, String rootPath, String name) {
        if (name.startsWith(".")) {
            return;
        }
        print("deleted " + rootPath + " : " + name);
        regisetChange(rootPath, name);
    }

    public void fileCreated(int wd, String rootPath, String name) {
        if (name.startsWith(".")) {
            return;
        }
        print("created " + rootPath + " : " + name);
        regisetChange(rootPath, name);
    }

    void print(String msg) {
        System.out.println(msg);
    }

}
