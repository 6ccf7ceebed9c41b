/*
 * Copies resources from a remote server into local directories and keeps them in sync.
 * rsyncRemoteResource reads the remote base URL and mappings from the configuration and records
 * per-dest saveto/to overrides in static maps. It then reuses the cache or downloads every mapping
 * in parallel, and starts a background poller for remote changes. mappingResource resolves each
 * remote path to a local file, sends a conditional GET, writes files or walks directory listings
 * recursively, and records metadata. HotCodeConfiguration.mappingResource also reads dest2To. The
 * maps must therefore be filled before any fetches start, and this method does so.
 */
package com.taobao.hotcode2.config.impl;

import com.taobao.hotcode2.config.ConfigurationFactory;
import com.taobao.hotcode2.executor.HotCodeExecutorFactory;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.res.remote.HttpCListResult;
import com.taobao.hotcode2.res.remote.HttpDirResult;
import com.taobao.hotcode2.res.remote.HttpFileResult;
import com.taobao.hotcode2.res.remote.HttpRemoteFileUtil;
import com.taobao.hotcode2.res.remote.HttpResultCode;
import com.taobao.hotcode2.res.remote.RemoteResourceManager;
import com.taobao.hotcode2.res.remote.RemoteResourceMeta;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;
import com.taobao.hotcode2.util.HotCodeEnv;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class RemoteResourceInitHelper {

    private static final Logger logger = LoggerFactory.getLogger(RemoteResourceInitHelper.class);
    
    /**
     * Maps a dest to a directory prefix, giving to/dest/name. It is filled by rsyncRemoteResource
     * before any fetch is submitted.
     */
    @Deprecated
    public static final Map<String/*dest*/, String/*to*/> dest2To = new HashMap<String, String>();
    
    
    /**
     * A dest with a saveto is stored here and never in dest2To, so saveto takes precedence over
     * to.
     */
    public static final Map<String/*dest*/, String/*saveto*/> dest2Saveto = new HashMap<String, String>();


    public static void rsyncRemoteResource() {
        final String remote = ConfigurationFactory.getInstance().getRemote();
        Collection<WorkspaceResourceMapping> mappings = ConfigurationFactory.getInstance().getResourceMappings().values();
        // Without a remote URL or any mappings there is nothing to fetch and no poller is started.
        if (remote == null || mappings == null || mappings.size() == 0) {
            return;
        }
        for (final WorkspaceResourceMapping mapping : mappings) {
            if (mapping.getSaveto() != null && !mapping.getSaveto().trim().isEmpty()) {
                dest2Saveto.put(mapping.getDest(), mapping.getSaveto());
                continue;
            }
            if (mapping.getTo() != null && !mapping.getTo().trim().isEmpty()) {
                dest2To.put(mapping.getDest(), mapping.getTo());
            }
        }
        File remoteFilePath = new File(RemoteResourceManager.REMOTE_FILE_PATH);
        try {
            if (remoteFilePath.exists()) {
                // A "usecache" file inside the cache directory keeps the existing cache. Otherwise
                // the whole directory is deleted, and the branch below fetches everything again.
                if (new File(remoteFilePath, "usecache").exists()) {
                    logger.info("Use local remote resource cache, " + remoteFilePath);
                } else {
                    FileUtils.forceDelete(remoteFilePath);
                    logger.info("Success to force delete local remote resource cache, " + remoteFilePath);
                }
            }
            if (!remoteFilePath.exists()) {
                logger.info("Start to force rsync remote resource to local, " + remoteFilePath);
                long start = System.currentTimeMillis();
                // One count per mapping. Each task counts down in finally, so await returns even
                // if a fetch throws; an interrupt ends the wait early and the method continues.
                final CountDownLatch cdl = new CountDownLatch(mappings.size());
                for (final WorkspaceResourceMapping mapping : mappings) {
                    HotCodeExecutorFactory.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null name fetches the dest root, which a directory response
                                // expands recursively.
                                RemoteResourceInitHelper.mappingResource(remote, mapping.getDest(), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                cdl.countDown();
                            }
                        }
                    });
                }
                try {
                    cdl.await();
                } catch (InterruptedException e) {
                }
                long end = System.currentTimeMillis();
                logger.info("End to force rsync remote resource, elapse time: " + (end - start) + ", total files: " + RemoteResourceManager.getMetaSize());
            }
            // The poller sleeps 10 s while the environment is not started, then polls every 3 s.
            // InterruptedException ends the loop; other exceptions are printed and skip the sleep,
            // so the next poll follows at once.
            HotCodeExecutorFactory.submit(new Runnable() {
                @Override
                public void run() {
                    logger.info("Start to get remote changed resource...");
                    while (true) {
                        try {
                            if (!HotCodeEnv.isStarted()) {
                                Thread.sleep(10000);
                                continue;
                            }
                            String url = remote + "/clist";
                            HttpFileResult res = HttpRemoteFileUtil.sendGetRequest(url, null, false);
                            if (res != null) {
                                List<HttpCListResult> clist = res.getResponseAsChangeList();
                                if (clist != null) {
                                    for (HttpCListResult change : clist) {
                                        // Only changes for a dest present in the configured
                                        // mappings are fetched.
                                        if (!isMappedDest(change.getDest())) {
                                            logger.error(Tag.SAV_RMT, "Ignore remote change of unmapped dest: " + change.getDest());
                                            continue;
                                        }
                                        mappingResource(remote, change.getDest(), change.getName());
                                    }
                                }
                            }
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } 
                    }
                }
            });
        } catch (IOException e) {
            logger.info("Failed to rsyncRemoteResource", e);
        }
    }

    /**
     * The local target is saveto/name when a saveto exists, else to/dest/name, else
     * REMOTE_FILE_PATH/dest/name, with '/' in dest turned into the platform separator. Example:
     * dest "web/static" and name "a.js" with no overrides give REMOTE_FILE_PATH/web/static/a.js
     * and URL remote/web/static/a.js.
     */
    public static void mappingResource(String remote, String dest, String name) {
        name = (name == null) ? "" : name;
        File tmp = null;
        File baseDir = null;
        String saveto = dest2Saveto.get(dest);
        if (saveto != null) {
            baseDir = new File(saveto);
            tmp = new File(saveto + File.separator + name);
        } else {
            String to = dest2To.get(dest);
            String realDest = dest.replace('/', File.separatorChar);
            if (to != null) {
                baseDir = new File(to + File.separator + realDest);
                tmp = new File(to + File.separator + realDest + File.separator + name);
            } else {
                baseDir = new File(RemoteResourceManager.REMOTE_FILE_PATH + File.separator + realDest);
                tmp = new File(RemoteResourceManager.REMOTE_FILE_PATH + File.separator + realDest + File.separator + name);
            }
        }
        // Comparing canonical paths rejects names such as "../x" that resolve outside baseDir.
        if (!isWithinDir(baseDir, tmp)) {
            logger.error(Tag.SAV_RMT, "Ignore remote file outside of " + baseDir + ": " + name);
            return;
        }
        RemoteResourceMeta meta = RemoteResourceManager.getRemoteResource(tmp.getAbsolutePath());
        Map<String, String> headers = new HashMap<String, String>();
        // Stored metadata turns this into a conditional request. Any answer other than OK or DIR
        // leaves the local file untouched.
        if (meta != null) {
            headers.put("If-Modified-Since", meta.getLastModified());
        }
        String url = remote + "/" + dest + "/" + name;
        HttpFileResult res = HttpRemoteFileUtil.sendGetRequest(url, headers);
        if (res != null) {
            if ( res.code == HttpResultCode.HF_OK) {
                byte[] bs = res.getResponseAsByteArray();
                try {
                    FileUtils.writeByteArrayToFile(tmp, bs);
                    registerMeta(tmp, name, url, res.lastModified);
                    if (meta == null) {
                        logger.info(Tag.SAV_RMT, "Success to save remote file[1]: " + tmp + " from " + url);
                    } else {
                        logger.info(Tag.SAV_RMT, "Success to update remote file[2]: " + tmp + " from " + url);
                    }
                } catch (IOException e) {
                    if (meta == null) {
                        logger.error(Tag.SAV_RMT, "Failed to save remote file[1]: " + tmp + " from " + url);
                    } else {
                        logger.error(Tag.SAV_RMT, "Failed to update remote file[2]: " + tmp + " from " + url);
                    }
                }
            } else if (res.code == HttpResultCode.HF_DIR) {
                // Each listed entry is fetched recursively as name + '/' + entry. An empty name
                // therefore produces a child name starting with '/'.
                List<HttpDirResult> files = res.getResponseAsFileList();
                if (files != null) {
                    if (files.size() > 0) {
                        for (HttpDirResult file : files) {
                            mappingResource(remote, dest, name + '/' + file.getName());
                        }
                        registerMeta(tmp, name, dest, res.lastModified);
                        if (meta == null) {
                            logger.info(Tag.SAV_RMT, "Success to save remote directory[1]: " + tmp + " from " + url);
                        } else {
                            logger.info(Tag.SAV_RMT, "Success to update remote directory[2]: " + tmp + " from " + url);
                        }
                    } else {
                        // An empty listing only creates the directory; mkdir does not create
                        // missing parents.
                        tmp.mkdir();
                        registerMeta(tmp, name, url, res.lastModified);
                        if (meta == null) {
                            logger.info(Tag.SAV_RMT, "Success to save remote empty directory[1]: " + tmp + " from " + url);
                        } else {
                            logger.info(Tag.SAV_RMT, "Success to update remote empty directory[1]: " + tmp + " from " + url);
                        }
                    }
                }
            }
        }
    }

    /**
     * Downloads workspace.xml into the user's home directory. Only a write failure returns null; a
     * failed or non-OK request still returns the path, which may point to an older file or to no
     * file.
     */
    public static String mappingWorkspaceXml(String remote) {
        String url = remote + "/workspace.xml";
        System.out.println("Trying to save remote workspace.xml from " + url);
        File tmp = new File(System.getProperty("user.home") + File.separator + ".norbetro" + File.separator + "workspace.xml");
        HttpFileResult res = HttpRemoteFileUtil.sendGetRequest(url, null);
        if (res != null && res.code == HttpResultCode.HF_OK) {
            byte[] bs = res.getResponseAsByteArray();
            try {
                FileUtils.writeByteArrayToFile(tmp, bs);
                System.out.println("Success to save remote workspace.xml: " + tmp + " from " + url);
            } catch (IOException e) {
                System.err.println("Failed to save remote workspace.xml: " + tmp + " from " + url);
                e.printStackTrace();
                return null;
            }
        }
        return tmp.getAbsolutePath();
    }

    private static boolean isWithinDir(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Requiring base plus a separator stops "/a/bc" from counting as inside "/a/b"; a path
            // equal to the base is accepted.
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isMappedDest(String dest) {
        if (dest == null) {
            return false;
        }
        // A dest must exactly equal a configured mapping's dest; null dests and a null mapping map
        // are rejected.
        Map<String, WorkspaceResourceMapping> mappings = ConfigurationFactory.getInstance().getResourceMappings();
        if (mappings == null) {
            return false;
        }
        for (WorkspaceResourceMapping mapping : mappings.values()) {
            if (dest.equals(mapping.getDest())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The meta is keyed by the local file. The lastModified stored here becomes the
     * If-Modified-Since header of the next fetch of the same file.
     */
    public static void registerMeta(File file, String name, String dest, String lastModified) {
        RemoteResourceMeta meta = new RemoteResourceMeta(file);
        meta.setName(name);
        meta.setDest(dest);
        meta.setLastModified(lastModified);
        RemoteResourceManager.registerRemoteResource(meta);
    }


}
