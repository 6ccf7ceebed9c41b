/*
 * Reloads one SqlMapClient's iBATIS configuration when watched files change. The manager feeds it
 * raw config captures and the sqlMap files found during parsing. checkReload throttles checks to
 * one per second and lets one thread at a time into doReload. doReload has two paths, and both can
 * run in one call. If the Spring-registered config files changed, or the last reload failed and
 * such files exist, it resets and re-parses those files. If a watched sqlMap changed, it resets
 * and replays the captured configs through the reloadable parser.
 */
package norbetro.plugin.ibatis.reload;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.builder.xml.SqlMapConfigParser;
import com.ibatis.sqlmap.engine.impl.SqlMapClientImpl;
import com.ibatis.sqlmap.engine.impl.SqlMapExecutorDelegate;
import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.res.impl.MonitorResource;

import norbetro.plugin.ibatis.monitor.SpringSqlMapConfigs;
import norbetro.plugin.ibatis.reload.config.SqlMapConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class IBatisSqlMapConfigReloader {
    // key 为 resource.toString()
    private Map<String, MonitorResource>    sqlMaps              = Collections.synchronizedMap(new LinkedHashMap<String, MonitorResource>());
    /**
     * Raw config captures in arrival order, replayed in that order by the sqlMap path; addConfig
     * appends here, and doReload reads and clears the list while holding the lock.
     */
    private List<SqlMapConfig>              sqlMapConfigs        = new LinkedList<SqlMapConfig>();
    private SqlMapClient                    sqlMapClient;
    private SqlMapConfigParser              sqlMapConfigParser;

    /**
     * Starts at construction time, so any check within the first second after the reloader is
     * created is skipped.
     */
    private AtomicLong                      lastCheckReloadTime  = new AtomicLong(System.currentTimeMillis());
    private AtomicBoolean                   isReloading          = new AtomicBoolean(false);

    /**
     * Starts true, so the failed-reload condition of the full path needs a real failure first.
     */
    private AtomicBoolean                   isLastReloadSuccess  = new AtomicBoolean(true);

    public IBatisSqlMapConfigReloader(SqlMapClient sqlMapClient, SqlMapConfigParser sqlMapConfigParser) {
        this.sqlMapClient = sqlMapClient;
        this.sqlMapConfigParser = sqlMapConfigParser;
    }

    public void addConfig(SqlMapConfig config) {
        sqlMapConfigs.add(config);
    }

    /**
     * Entries are keyed by the resource's toString, so a file met again on a later parse keeps its
     * existing MonitorResource.
     */
    public void addSqlMaps(Collection<Resource> resources) {
        if (resources != null) {
            for (Resource resource : resources) {
                String key = resource.toString();
                if (!sqlMaps.containsKey(key)) {
                    sqlMaps.put(key, new MonitorResource(resource));
                    HotCodeSDKLogger.getLogger().info(Tag.IBATIS,
                                                      "Add IBatis sqlmap config success: " + key);
                }
            }
        }
    }

    /**
     * 检查是否需要reload sql map配置
     */
    public void checkReload() {
        if (!(sqlMapConfigParser instanceof ReloadableSqlMapConfigParser)) {
            // SqlMapConfigParser未实现ReloadableSqlMapConfigParser，则为非重载对象
            return;
        }
        // For example, with the last check at 10,000 ms, a call at 10,500 returns while one at
        // 11,000 proceeds; the timestamp is set in finally, so failed reloads are throttled too.
        long now = Calendar.getInstance().getTimeInMillis();
        if (now < (lastCheckReloadTime.get() + 1000)) {
            // 1000毫秒之内只检查一次reload
            return;
        }
        // Only the thread that flips the flag from false to true runs doReload; concurrent callers
        // return at once rather than waiting.
        if (!isReloading.compareAndSet(false, true)) {
            return;
        }
        try {
            doReload();
            isLastReloadSuccess.set(true);
        } catch (Exception e) {
            // 上次reload失败需要下次reload
            isLastReloadSuccess.set(false);
            HotCodeSDKLogger.getLogger().error(Tag.IBATIS, "Failed to doReload for " + sqlMapConfigParser, e);
            // The failure reaches the caller of checkReload. Because isLastReloadSuccess is now
            // false, the next check of a client with Spring config files does a full reload even
            // if no file changed; other clients reload when a sqlMap changes again.
            throw new RuntimeException("Failed to doReload SqlMapConfig for "
                                               + sqlMapConfigParser
                                               + ", please check them.", e);
        } finally {
            // "reload检查时间戳更新"
            lastCheckReloadTime.set(System.currentTimeMillis());
            // "reload状态同步"
            isReloading.compareAndSet(true, false);
        }
    }

    private synchronized void doReload() {
        // Full path: reset state, drop the captured configs and monitored sqlMaps, then re-parse
        // every Spring-registered config file. Without such files nothing would re-parse them.
        if (monitorSqlMapConfigsChanged()
            || !isLastReloadSuccess.get() && SpringSqlMapConfigs.monitordSqlMapConfig.get(sqlMapClient) != null) {
            // 如果SqlMapConfig配置有变化执行完整的配置执行
            HotCodeSDKLogger.getLogger().info(Tag.IBATIS,
                                              "Start to doReload sqlMapConfig for "
                                                      + sqlMapConfigParser);
            // Parser and delegate are asked to reinit before the re-parse, so parsing starts again
            // from their reset state.
            reconfigure();
            // Old captures and watched sqlMaps are dropped, so entries from the previous parse are
            // not replayed or watched alongside the new ones.
            sqlMapConfigs.clear();
            sqlMaps.clear();
            // 重新加载sqlMapConfig配置
            MonitorResource[] monitorSqlMapConfigs = SpringSqlMapConfigs.monitordSqlMapConfig.get(sqlMapClient);
            if (monitorSqlMapConfigs != null) {
                // Each file's current bytes are wrapped in a fresh stream and handed to the parser
                // in array order; an exception from parse leaves doReload and is reported by
                // checkReload.
                for (MonitorResource sqlMapConfigFile : monitorSqlMapConfigs) {
                    InputStream is = null;
                    try {
                        is = new ByteArrayInputStream(sqlMapConfigFile.getResource().getBytes());
                        sqlMapConfigParser.parse(is);
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // Ignored
                        }
                    }
                }
            }
            HotCodeSDKLogger.getLogger().info(Tag.IBATIS,
                                              "End to doReload sqlMapConfig for "
                                                      + sqlMapConfigParser);
        }
        // This check runs even after the full path, so one call can reset and configure twice.
        if (monitorSqlMapsChanged()) {
            // 如果SqlMap配置有变化则只执行SqlMapConfig中的配置
            HotCodeSDKLogger.getLogger().info(Tag.IBATIS, "Start to doReload sqlMap for "
                                                                  + sqlMapConfigParser);
            reconfigure();
            // Captured configs are replayed in capture order through the reloadable parser; the
            // cast holds because checkReload returns early for any other parser type.
            for (SqlMapConfig config : sqlMapConfigs) {
                config.config((ReloadableSqlMapConfigParser) sqlMapConfigParser);
            }
            HotCodeSDKLogger.getLogger().info(Tag.IBATIS,
                                              "End to doReload sqlMap for " + sqlMapConfigParser);
        }
    }

    private void reconfigure() {
        // Each reset happens only when the object implements ReInitializable; otherwise the object
        // is left as it is.
        if (sqlMapConfigParser instanceof ReInitializable) {
            ReInitializable reloadable = (ReInitializable) sqlMapConfigParser;
            reloadable.reinit();
        }
        if (sqlMapClient instanceof SqlMapClientImpl) {
            // The delegate is read straight from the public SqlMapClientImpl field.
            SqlMapExecutorDelegate delegate = ((SqlMapClientImpl) sqlMapClient).delegate;
            if (delegate instanceof ReInitializable) {
                ((ReInitializable) delegate).reinit();
            }
        }
    }

    private boolean monitorSqlMapConfigsChanged() {
        MonitorResource[] monitorSqlMapConfigs = SpringSqlMapConfigs.monitordSqlMapConfig.get(sqlMapClient);
        // With no Spring-registered files, or an empty array, a change can never trigger the full
        // path.
        if (monitorSqlMapConfigs == null || monitorSqlMapConfigs.length == 0) {
            return false;
        }
        for (MonitorResource monitoredFile : monitorSqlMapConfigs) {
            // Stops at the first modified file, so later files are not asked.
            if (monitoredFile.modified()) {
                return true;
            }
        }
        return false;
    }

    private boolean monitorSqlMapsChanged() {
        // Returns true as soon as one watched sqlMap reports a change; with none watched, the
        // result is false.
        for (MonitorResource monitoredFile : sqlMaps.values()) {
            if (monitoredFile.modified()) {
                return true;
            }
        }
        return false;
    }
}
