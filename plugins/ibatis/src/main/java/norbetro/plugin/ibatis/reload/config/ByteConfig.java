/*
 * Holds a byte array of SQL map config and replays it into a reloadable parser through its reparse
 * method.
 */
package norbetro.plugin.ibatis.reload.config;

import norbetro.plugin.ibatis.reload.ReloadableSqlMapConfigParser;

import java.io.ByteArrayInputStream;

public class ByteConfig implements SqlMapConfig {

    private byte[] config;

    public ByteConfig(byte[] config) {
        this.config = config;
    }

    @Override
    public void config(ReloadableSqlMapConfigParser parser) {
        // A new stream is built on each call, so each replay reads the whole array from its first
        // byte.
        parser.reparse(new ByteArrayInputStream(config));
    }
}
