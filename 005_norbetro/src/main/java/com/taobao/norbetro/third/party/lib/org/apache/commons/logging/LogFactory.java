package com.taobao.norbetro.third.party.lib.org.apache.commons.logging;

public class LogFactory {

    /**
     * Every getLog call returns this one shared instance, whatever the name or class.
     */
    private final static Log NO_OP_LOG = new NoOpLog();

	public static Log getLog(Class<?> clazz) {
        return NO_OP_LOG;
	}

    public static Log getLog(String name) {
        return NO_OP_LOG;
    }
}
