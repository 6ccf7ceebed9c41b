/*
 * Holds a char array of SQL map config and replays it into a reloadable parser through its reparse
 * method.
 */
package norbetro.plugin.ibatis.reload.config;

import norbetro.plugin.ibatis.reload.ReloadableSqlMapConfigParser;

import java.io.CharArrayReader;

public class CharConfig implements SqlMapConfig {

    private char[] config;

    public CharConfig(char[] config) {
        this.config = config;
    }

    @Override
    public void config(ReloadableSqlMapConfigParser parser) {
        // A new reader is built on each call, so repeated replays always start from the first
        // char.
        parser.reparse(new CharArrayReader(config));
    }
}
