/*
 * Collects, per thread, the XML resources loaded while a SqlMapConfig is parsed. enter opens a new
 * set, addUrl adds to it during the parse, and exit hands the set back and clears the slot. addUrl
 * outside an enter/exit pair does nothing.
 */
package norbetro.plugin.ibatis.reload;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.res.impl.FileResource;

import java.net.URL;
import java.util.Collection;
import java.util.HashSet;

/**
 * Sql Map 解析上下文
 */
public class SqlMapResourceContext {
    /**
     * Thread-local, so parses on different threads keep separate sets.
     */
    private static final ThreadLocal<Collection<Resource>> CONTEXT = new ThreadLocal<Collection<Resource>>();

    /**
     * SqlMapConfig解析开始
     */
    public static void enter() {
        // A second enter before exit discards the earlier set.
        CONTEXT.set(new HashSet<Resource>());
    }

    /**
     * SqlMapConfig解析结束
     * 
     * @return 解析到的SQL Map配置文件
     */
    public static Collection<Resource> exit() {
        Collection<Resource> resources = CONTEXT.get();
        // Clearing the slot keeps later addUrl calls from landing in a finished set.
        CONTEXT.set(null);
        return resources;
    }

    /**
     * 添加以xml结尾的URL配置
     */
    public static void addUrl(URL url) {
        // The check is case-insensitive on the whole URL text; for example, a path ending in .XML
        // passes while one ending in .properties is dropped.
        if (url == null || !url.toString().toLowerCase().endsWith("xml")) {
            return;
        }
        // Any failure while building the FileResource is swallowed, so that URL is simply not
        // collected.
        try {
            FileResource fileResource = new FileResource(url);
            Collection<Resource> resources = CONTEXT.get();
            if (resources != null) {
                HotCodeSDKLogger.getLogger().debug(Tag.IBATIS,
                                                   "Add IBatis sqlmap config to context success: "
                                                           + fileResource.toString());
                resources.add(fileResource);
            }
        } catch (Exception e) {
            // Ignored
        }
    }
}
