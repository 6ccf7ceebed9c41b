package com.taobao.hotcode2.logging;

/**
 * Log levels, from the most verbose to the least. A logger writes an entry when the entry's level
 * is at least its own.
 */
public enum Level {
    /**
     * The numbers give the order: a higher number is more severe.
     */
    DEBUG(1), INFO(2), WARN(3), ERROR(4);

    private final int level;

    Level(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
