/*
 * Keeps a process-wide map, safe for concurrent use, from the absolute path of a local copy to the
 * metadata of the remote resource it mirrors. It also defines the directory under the user's home
 * where such copies are expected to live.
 */
package com.taobao.hotcode2.res.remote;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteResourceManager {

    public static final String                REMOTE_FILE_PATH         = System.getProperty("user.home")
                                                                              + File.separator + ".norbetro"
                                                                              + File.separator + "remote";

    /**
     * Keyed by the local file's absolute path. Registering a second meta for the same path
     * replaces the first.
     */
    public static final ConcurrentHashMap<String, RemoteResourceMeta> REMOTE_RESOURCE_MAPPINGS = new ConcurrentHashMap<String, RemoteResourceMeta>();

    public static void registerRemoteResource(RemoteResourceMeta meta) {
        REMOTE_RESOURCE_MAPPINGS.put(meta.getLocalFile().getAbsolutePath(), meta);
    }

    public static RemoteResourceMeta getRemoteResource(String filePath) {
        return REMOTE_RESOURCE_MAPPINGS.get(filePath);
    }

    public static boolean isRemoteMappedFile(File file) {
        // Null gives false. The test is a string prefix on the absolute path; it does not check
        // the file system.
        if (file != null && file.getAbsolutePath().startsWith(REMOTE_FILE_PATH)) {
            return true;
        }
        return false;
    }

    public static int getMetaSize() {
        return REMOTE_RESOURCE_MAPPINGS.size();
    }

}
