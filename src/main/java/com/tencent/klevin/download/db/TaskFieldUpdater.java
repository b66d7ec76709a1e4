package com.tencent.klevin.download.db;

/**
 * Saves one changed field of a task under its TaskTable column.
 */
public interface TaskFieldUpdater {
    /**
     * type says how value is written to the column.
     */
    void update(int taskId, ValueType type, String column, Object value, boolean flag);
}
