/*
 * Holds, per SqlMapClient, the Spring-declared config files to watch and an associated LOB handler
 * object. Both maps are weak-keyed and synchronized, so an entry lasts only while its client is
 * otherwise reachable. IBatisSqlMapConfigReloader reads the config-file array to decide on a full
 * re-parse and to drive it.
 */
package norbetro.plugin.ibatis.monitor;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.res.impl.MonitorResource;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class SpringSqlMapConfigs {
    // Map<SqlMapClient, monitored sql map config files>
    public static Map<SqlMapClient, MonitorResource[]> monitordSqlMapConfig = Collections.synchronizedMap(new WeakHashMap<SqlMapClient, MonitorResource[]>());
    public static Map<SqlMapClient, Object> lobHandlersMap = Collections.synchronizedMap(new WeakHashMap<SqlMapClient, Object>());

    public static void addlobHandler(SqlMapClient sqlMapClient, Object lobHandler) {
        lobHandlersMap.put(sqlMapClient, lobHandler);
    }

    public static void addSpringSqlMapConfig(SqlMapClient sqlMapClient, MonitorResource[] monitorResources) {
        // Each resource is logged before the array is stored; a null array throws here before
        // anything is put in the map.
        for (MonitorResource res : monitorResources) {
            HotCodeSDKLogger.getLogger().info(Tag.IBATIS,
                                              "Add Spring sqlMap config resource success: " + res.getResource().toString() + " for sqlMapClient " + sqlMapClient);
        }
        // A later call for the same client replaces the whole array rather than merging with it.
        monitordSqlMapConfig.put(sqlMapClient, monitorResources);
    }
}
