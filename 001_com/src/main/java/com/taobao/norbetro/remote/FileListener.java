package com.taobao.norbetro.remote;

import java.util.HashMap;
import java.util.Map;

import net.contentobjects.jnotify.JNotifyListener;

/**
 * Watch listener that records created, modified and deleted files into CHANGE_INFOS for /clist to
 * hand out. Names starting with "." are ignored.
 */
public class FileListener implements JNotifyListener {

    private int basespaceLength;

    public FileListener(String basespace) {
        // The extra one skips the separator after basespace. For example, basespace "D:/base" and
        // rootPath "D:/base/app" give dest "app". Every rootPath must start with basespace plus
        // one separator.
        basespaceLength = basespace.length() + 1;
    }

    @Override
    public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
        print("renamed " + rootPath + " : " + oldName + " -> " + newName);
        // 这里就不记录了
        return;
    }

    @Override
    public void fileModified(int wd, String rootPath, String name) {

        if (name.startsWith(".")) {
            return;
        }
        print("modified " + rootPath + " : " + name);

        regisetChange(rootPath, name);

    }

    private void regisetChange(String rootPath, String name) {
        String dest = rootPath.substring(basespaceLength);
        // 这里需要替换
        dest = dest.replace("\\", "/");
        name = name.replace("\\", "/");
        // Keyed by the slash-normalized name. The first event for a file wins until /clist clears
        // the map, so a later event never changes its dest.
        Map<String, String> info = HotCode2RemoteServer.CHANGE_INFOS.get(name);
        if (info == null) {
            info = new HashMap<String, String>();
            info.put("name", name);
            info.put("dest", dest);
            HotCode2RemoteServer.CHANGE_INFOS.put(name, info);
        }

    }


    @Override
    public void fileDeleted(int wd, String rootPath, String name) {

        if (name.startsWith(".")) {
            return;
        }
        print("deleted " + rootPath + " : " + name);

        regisetChange(rootPath, name);

    }

    @Override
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
