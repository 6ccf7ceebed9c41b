/*
 * Feeds a FileListener rooted at /ws two changes to the same relative name under different roots,
 * plus one rename. It then collects the dest and name of every entry in the server's change map.
 * The map is static, so it is replaced first to drop entries left from earlier use.
 */
package com.taobao.hotcode2.remote;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class FileListenerTest {

    @Test
    public void recordsTheSameNameUnderTwoRootsAndARenamedFile() {
        HotCode2RemoteServer.CHANGE_INFOS = new ConcurrentHashMap<String, Map<String, String>>();
        FileListener listener = new FileListener("/ws");
        listener.fileModified(1, "/ws/a/target/classes", "demo/Hello.class");
        listener.fileModified(2, "/ws/b/target/classes", "demo/Hello.class");
        // an editor's safe write: the new text is renamed over the file
        listener.fileRenamed(1, "/ws/a/target/classes", "demo/x.vm~", "demo/x.vm");

        Set<String> changes = new HashSet<String>();
        // dest is the root relative to /ws, so /ws/a/target/classes gives a/target/classes. The
        // rename is recorded under its new name.
        for (Map<String, String> info : HotCode2RemoteServer.CHANGE_INFOS.values()) {
            changes.add(info.get("dest") + " " + info.get("name"));
        }
        // Three entries means the same name under two roots was not merged into one.
        assertEquals(new HashSet<String>(Arrays.asList("a/target/classes demo/Hello.class",
                "b/target/classes demo/Hello.class", "a/target/classes demo/x.vm")), changes);
    }
}
