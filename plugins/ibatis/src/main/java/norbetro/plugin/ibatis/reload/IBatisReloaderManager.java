/*
 * Tracks which parser built which SqlMapClient and owns one reloader per parser.
 * registerSqlMapConfigParser must run first, because capture and exitConfig do nothing for a
 * parser that has no reloader. During a parse, capture buffers the raw config text so the reloader
 * can replay it. enterConfig and exitConfig bracket the parse on the current thread to gather the
 * sqlMap files it loads. checkReload maps a client to its parser's reloader and asks that reloader
 * to check for changes.
 */
package norbetro.plugin.ibatis.reload;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.builder.xml.SqlMapConfigParser;
import com.taobao.hotcode2.integration.IntegrationFactory;
import com.taobao.hotcode2.res.Resource;

import norbetro.plugin.ibatis.reload.config.ByteConfig;
import norbetro.plugin.ibatis.reload.config.CharConfig;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理SqlMapClient、SqlMapConfigParser与对应reloader的关系<br/>
 */
public class IBatisReloaderManager {
    // parsed SqlMapConfigParser map
    private static final Map<SqlMapConfigParser, IBatisSqlMapConfigReloader> sqlMapConfigParses = new ConcurrentHashMap<SqlMapConfigParser, IBatisSqlMapConfigReloader>();
    // {SqlMapClient, SqlMapConfigParser}
    private static final Map<SqlMapClient, SqlMapConfigParser> sqlMapClients                     = new ConcurrentHashMap<SqlMapClient, SqlMapConfigParser>();

    /**
     * sqlMapClient创建完毕后，注册其parser及对应的reloader
     * 
     * @param sqlMapClient 创建出来的
     * @param sqlMapConfigParser 解析SqlMapConfig.xml的parser对象
     */
    public static void registerSqlMapConfigParser(SqlMapClient sqlMapClient, SqlMapConfigParser sqlMapConfigParser) {
        // Null arguments are ignored silently, so nothing is tracked for them.
        if (sqlMapClient == null || sqlMapConfigParser == null) {
            return;
        }
        // Map<SqlMapClient, SqlMapConfigParser>
        if (!sqlMapClients.containsKey(sqlMapClient) && !sqlMapConfigParses.containsKey(sqlMapConfigParser)) {
            // A pair is stored only when neither the client nor the parser is known yet;
            // registering either one again keeps the first pairing.
            sqlMapClients.put(sqlMapClient, sqlMapConfigParser);
            IBatisSqlMapConfigReloader reloadManager = new IBatisSqlMapConfigReloader(sqlMapClient,
                                                                                      sqlMapConfigParser);
            sqlMapConfigParses.put(sqlMapConfigParser, reloadManager);
        }
    }

    public static IBatisSqlMapConfigReloader getSqlMapConfigReloader(SqlMapConfigParser sqlMapConfigParser) {
        return sqlMapConfigParses.get(sqlMapConfigParser);
    }

    /**
     * 抓取sqlMapConfig重新解析时候需要的原始数据
     */
    public static char[] capture(SqlMapConfigParser sqlMapConfigParser, Reader reader) {
        // With no registered reloader, the reader is left unread and null is returned, so the
        // caller gets no buffered copy to parse from.
        IBatisSqlMapConfigReloader reloadManager = getSqlMapConfigReloader(sqlMapConfigParser);
        if (reloadManager == null) {
            return null;
        }
        // Reads in 128-char chunks until end of stream; for example, a 300-char config arrives as
        // 128, 128 and 44 chars before read returns -1.
        int bufferSize = 128;
        char[] buffer = new char[bufferSize];
        CharArrayWriter writer = new CharArrayWriter();
        int length = -1;
        try {
            while ((length = reader.read(buffer, 0, bufferSize)) != -1) {
                writer.write(buffer, 0, length);
            }
            // The same array is stored as a CharConfig for replay and also returned; each call
            // appends one more config to the reloader's list.
            char[] c = writer.toCharArray();
            CharConfig cc = new CharConfig(c);
            reloadManager.addConfig(cc);
            return c;
        } catch (IOException e) {
            // The reader is partly read: the parse fails with the error instead of reading the rest.
            throw new RuntimeException("Failed to read SqlMapConfig for " + sqlMapConfigParser, e);
        }
    }

    /**
     * 抓取sqlMapConfig重新解析时候需要的原始数据
     */
    public static byte[] capture(SqlMapConfigParser sqlMapConfigParser, InputStream inputStream) {
        // Byte-stream twin of the reader overload, with the same null return, 128-byte chunking
        // and one appended config per call.
        IBatisSqlMapConfigReloader reloadManager = getSqlMapConfigReloader(sqlMapConfigParser);
        if (reloadManager == null) {
            return null;
        }
        int bufferSize = 128;
        byte[] buffer = new byte[bufferSize];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int length = -1;
        try {
            while ((length = inputStream.read(buffer, 0, bufferSize)) != -1) {
                bos.write(buffer, 0, length);
            }
            byte[] b = bos.toByteArray();
            ByteConfig bc = new ByteConfig(b);
            reloadManager.addConfig(bc);
            return b;
        } catch (IOException e) {
            throw new RuntimeException("Failed to read SqlMapConfig for " + sqlMapConfigParser, e);
        }
    }

    /**
     * Ibatis SqlMapConfig解析开始
     */
    public static void enterConfig(SqlMapConfigParser sqlMapConfigParser) {
        // Starts a fresh per-thread set that SqlMapResourceContext.addUrl fills while the parse
        // runs; the parser argument is not used here.
        SqlMapResourceContext.enter();
    }

    /**
     * Ibatis SqlMapConfig解析结束
     */
    public static void exitConfig(SqlMapConfigParser sqlMapConfigParser) {
        // The context is cleared before the reloader lookup, so even a parse with no registered
        // reloader leaves the thread clean. Without a prior enterConfig on this thread the
        // collection is null, which addSqlMaps ignores.
        Collection<Resource> resources = SqlMapResourceContext.exit();
        IBatisSqlMapConfigReloader reloadManager = getSqlMapConfigReloader(sqlMapConfigParser);
        if (reloadManager == null) {
            return;
        }
        reloadManager.addSqlMaps(resources);
    }

    public static void checkReload(SqlMapClient sqlMapClient) {
        if (!IntegrationFactory.getInstance().isContainerStarted()) {
            // 容器启动逻辑处理完毕才处理reload
            return;
        }

        if (sqlMapClients == null) {
            return;
        }
        // Clients that were never registered, or whose parser has no reloader, are skipped without
        // error.
        SqlMapConfigParser parser = sqlMapClients.get(sqlMapClient);
        if (parser == null) {
            return;
        }
        IBatisSqlMapConfigReloader reloadManager = sqlMapConfigParses.get(parser);
        if (reloadManager == null) {
            return;
        }
        reloadManager.checkReload();
    }

}
