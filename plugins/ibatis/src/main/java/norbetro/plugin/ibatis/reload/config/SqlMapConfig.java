/*
 * A stored config source that can replay itself into a reloadable parser.
 */
package norbetro.plugin.ibatis.reload.config;

import norbetro.plugin.ibatis.reload.ReloadableSqlMapConfigParser;

public interface SqlMapConfig {

    void config(ReloadableSqlMapConfigParser parser);

}
