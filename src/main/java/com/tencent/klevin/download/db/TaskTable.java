/*
 * Defines the download_task schema: an autoincrement _id key plus one column per Column constant,
 * each declared with its SQL type. createSql builds the CREATE TABLE statement from the enum.
 * Adding a constant therefore adds a column only to tables created afterwards.
 */
package com.tencent.klevin.download.db;

/**
 * The table the download tasks are saved in: the fields a task changes while it runs, and the
 * ones its builder needs to rebuild it.
 */
public class TaskTable {
    public static final String NAME = "download_task";
    public static final String ID = "_id";

    /**
     * Declaration order is the column order in the created table; the column strings are the names
     * TaskFieldUpdater is given.
     */
    public enum Column {
        PROGRESS("progress", "INTEGER"),
        DETECT_RESULT("detect_result", "INTEGER"),
        ERROR_CODE("error_code", "INTEGER"),
        ERROR_MSG("error_msg", "TEXT"),
        STATUS("status", "INTEGER"),
        PAUSE_REASON("pause_reason", "INTEGER"),
        E_TAG("e_tag", "TEXT"),
        STAGE("stage", "INTEGER"),
        DONE_TIME("done_time", "INTEGER"),
        FILE_NAME("file_name", "TEXT"),
        DOWNLOAD_SIZE("download_size", "INTEGER"),
        HOST("host", "TEXT"),
        REMOTE_FILE_SIZE("remote_file_size", "INTEGER"),
        REAL_PATH("real_path", "TEXT"),
        REMOTE_MD5("remote_md5", "TEXT"),
        RUN_PATH("run_path", "TEXT"),
        CREATE_TIME("create_time", "INTEGER"),
        URL("url", "TEXT"),
        FOLDER_PATH("folder_path", "TEXT"),
        LOCAL_FILE_NAME("local_file_name", "TEXT"),
        CACHE_KEY("cache_key", "TEXT"),
        FILE_SIZE("file_size", "INTEGER"),
        CONTENT_TYPE("content_type", "TEXT"),
        HEADERS("headers", "TEXT"),
        BACKUP_URLS("backup_urls", "TEXT"),
        EXTRA_INFO("extra_info", "TEXT"),
        REFERER("referer", "TEXT"),
        DOWNLOAD_TYPE("download_type", "INTEGER"),
        PRIORITY("priority", "INTEGER"),
        RESUMABLE("resumable", "INTEGER");

        public final String column;
        /**
         * The SQL type that createSql writes after the column name.
         */
        final String type;

        Column(String column, String type) {
            this.column = column;
            this.type = type;
        }
    }

    public static String createSql() {
        // For example, the result begins CREATE TABLE download_task (_id INTEGER PRIMARY KEY
        // AUTOINCREMENT, progress INTEGER, detect_result INTEGER and ends with resumable INTEGER).
        StringBuilder sb = new StringBuilder("CREATE TABLE " + NAME + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Column c : Column.values()) {
            sb.append(", ").append(c.column).append(' ').append(c.type);
        }
        return sb.append(')').toString();
    }
}
