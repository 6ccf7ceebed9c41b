package norbetro.plugin.ibatis.reload;

import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.InputStream;
import java.io.Reader;

/**
 * Only parsers implementing this are reloaded; checkReload returns early for all others. Extending
 * ReInitializable lets reconfigure reset the parser.
 */
public interface ReloadableSqlMapConfigParser extends ReInitializable {
    /**
     * 重新解析ibatis sql配置
     * 
     * @param sqlMapConfigReader SqlMapConfigXML配置数据
     * @return SqlMapClient
     */
    public SqlMapClient reparse(Reader sqlMapConfigReader);

    /**
     * 重新解析ibatis sql配置
     * 
     * @param sqlMapConfigInputStream SqlMapConfigXML配置数据
     * @return SqlMapClient
     */
    public SqlMapClient reparse(InputStream sqlMapConfigInputStream);
}
