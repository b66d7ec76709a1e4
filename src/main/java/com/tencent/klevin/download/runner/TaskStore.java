/*
 * Keeps download tasks in the TaskTable table and their byte-range slices in a second table keyed
 * by task id and slice index. New tasks come through createTask, which reserves a row to get an id
 * before the factory builds the task; stored ones come back through findTask and readTask. Each
 * task gets the store as its TaskFieldUpdater, so its column writes arrive in update. Through the
 * interfaces it implements, the store also splits a range into slices and saves, advances and
 * deletes them, and TaskDispatcher reads them back with loadSlices to resume.
 */
package com.tencent.klevin.download.runner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadPriority;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.ResumeSupport;
import com.tencent.klevin.download.TaskType;
import com.tencent.klevin.download.data.DownloadCallback;
import com.tencent.klevin.download.db.TaskFieldUpdater;
import com.tencent.klevin.download.db.TaskTable;
import com.tencent.klevin.download.db.TaskTable.Column;
import com.tencent.klevin.download.db.ValueType;
import com.tencent.klevin.download.slice.DownloadSlice;
import com.tencent.klevin.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tasks and their slices in SQLite. Every field a task changes is written at once, so a new
 * store over the same database rebuilds the tasks as they were left.
 */
class TaskStore extends SQLiteOpenHelper implements TaskFieldUpdater, DownloadCallback {
    private static final String SLICES = "download_slice";
    /**
     * 256 KiB, 262144 bytes: createSlices makes one slice per whole multiple of this, from 1 up to
     * MAX_SLICES.
     */
    private static final long MIN_SLICE_SIZE = 256 * 1024;
    private static final int MAX_SLICES = 3;

    private final Context context;
    /**
     * Every task is built here with the store itself as the TaskFieldUpdater, so a task's field
     * writes land in update below.
     */
    private final TaskFactory factory = new DownloadTaskFactory();

    TaskStore(Context context) {
        // SQLiteOpenHelper opens or creates the file only on the first getReadableDatabase or
        // getWritableDatabase call, and onCreate runs then.
        super(context, "klevin_download.db", null, 1);
        this.context = context;
        setWriteAheadLoggingEnabled(true); // a running task writes at every chunk it gets
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TaskTable.createSql());
        // The composite key allows one row per slice index per task, which updateSlice relies on
        // to address a single slice.
        db.execSQL("CREATE TABLE " + SLICES + " (task_id INTEGER, slice_index INTEGER, slice_start INTEGER,"
                + " slice_end INTEGER, position INTEGER, PRIMARY KEY (task_id, slice_index))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The latest task of the url, and of the file name when one is given. */
    DownloadTask findTask(String url, String fileName) {
        if (url == null) {
            return null; // no task is kept without a url
        }
        boolean named = !TextUtils.isEmpty(fileName);
        // Ordered by id descending with limit 1, so of several matching rows the highest id wins;
        // a null or empty file name matches on the url alone, and a given one is passed through
        // Utils.sanitizeFileName first.
        Cursor c = getReadableDatabase().query(TaskTable.NAME, null,
                Column.URL.column + " = ?" + (named ? " AND " + Column.FILE_NAME.column + " = ?" : ""),
                named ? new String[]{url, Utils.sanitizeFileName(fileName)} : new String[]{url},
                null, null, TaskTable.ID + " DESC", "1");
        try {
            return c.moveToFirst() ? readTask(c) : null;
        } finally {
            c.close();
        }
    }

    DownloadTask createTask(DownloadInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Column.URL.column, info.url);
        // The insert's row id becomes the task id, which the factory needs before the task exists.
        int taskId = (int) db.insert(TaskTable.NAME, null, values);
        DownloadTask task = factory.createTask(context, this, taskId, info);
        if (task == null) {
            // A refused task leaves no row behind, and TaskDispatcher.start skips the null it
            // gets.
            db.delete(TaskTable.NAME, TaskTable.ID + " = ?", args(taskId));
            return null;
        }
        // values still holds the url, so the single update below rewrites it along with the fields
        // the task decided.
        values.put(Column.FILE_NAME.column, task.getFileName());
        values.put(Column.CACHE_KEY.column, task.getCacheKey());
        values.put(Column.REAL_PATH.column, task.getRealPath());
        values.put(Column.LOCAL_FILE_NAME.column, task.getLocalFileName());
        values.put(Column.FOLDER_PATH.column, task.getFolderPath());
        values.put(Column.RESUMABLE.column, task.isResumable() ? 1 : 0);
        // Enums are stored by ordinal and readTask maps them back with values()[n], so reordering
        // or removing constants would rebuild stored tasks with other values or throw.
        values.put(Column.PRIORITY.column, task.getPriority().ordinal());
        values.put(Column.FILE_SIZE.column, task.getFileSize());
        values.put(Column.CONTENT_TYPE.column, task.getContentType());
        values.put(Column.STATUS.column, task.getStatus().ordinal());
        values.put(Column.HEADERS.column, Utils.mapToJson(task.getHeaders()));
        // Joined with newlines and split on them again in readTask, so a url holding a newline
        // would come back as two.
        values.put(Column.BACKUP_URLS.column, task.getBackupUrls() == null ? null : TextUtils.join("\n", task.getBackupUrls()));
        values.put(Column.EXTRA_INFO.column, task.getExtraInfo());
        values.put(Column.STAGE.column, task.getStage());
        values.put(Column.REFERER.column, task.getReferer());
        values.put(Column.CREATE_TIME.column, task.getCreateTime());
        values.put(Column.DOWNLOAD_TYPE.column, task.getDownloadType().ordinal());
        db.update(TaskTable.NAME, values, TaskTable.ID + " = ?", args(taskId));
        return task;
    }

    private DownloadTask readTask(Cursor c) {
        // An error code of 0 stands for no error, so no DownloadError is built for it.
        int errorCode = c.getInt(c.getColumnIndexOrThrow(Column.ERROR_CODE.column));
        String backupUrls = text(c, Column.BACKUP_URLS);
        // Each persisted column is fed back through the builder; a column written in createTask or
        // update needs a matching setter here to reach the rebuilt task.
        return factory.newBuilder(this, c.getInt(c.getColumnIndexOrThrow(TaskTable.ID)), text(c, Column.URL))
                .setProgress((int) number(c, Column.PROGRESS))
                .setDetectResult(ResumeSupport.values()[(int) number(c, Column.DETECT_RESULT)])
                .setErrorDetail(errorCode == 0 ? null : new DownloadError(errorCode, text(c, Column.ERROR_MSG)))
                .setStatus(DownloadStatus.values()[(int) number(c, Column.STATUS)])
                .setPauseReason(PauseReason.values()[(int) number(c, Column.PAUSE_REASON)])
                .setETag(text(c, Column.E_TAG))
                .setStage((int) number(c, Column.STAGE))
                .setDoneTime(number(c, Column.DONE_TIME))
                .setFileName(text(c, Column.FILE_NAME))
                .setDownloadedSize(number(c, Column.DOWNLOAD_SIZE))
                .setHost(text(c, Column.HOST))
                .setRemoteFileSize(number(c, Column.REMOTE_FILE_SIZE))
                .setRealPath(text(c, Column.REAL_PATH))
                .setRemoteMd5(text(c, Column.REMOTE_MD5))
                .setRunPath(text(c, Column.RUN_PATH))
                .setCreateTime(number(c, Column.CREATE_TIME))
                .setFolderPath(text(c, Column.FOLDER_PATH))
                .setLocalFileName(text(c, Column.LOCAL_FILE_NAME))
                .setCacheKey(text(c, Column.CACHE_KEY))
                .setFileSize(number(c, Column.FILE_SIZE))
                .setContentType(text(c, Column.CONTENT_TYPE))
                .setHeaders(Utils.jsonToMap(text(c, Column.HEADERS)))
                .setBackupUrls(backupUrls == null ? null : new ArrayList<>(Arrays.asList(backupUrls.split("\n"))))
                .setExtraInfo(text(c, Column.EXTRA_INFO))
                .setReferer(text(c, Column.REFERER))
                .setDownloadType(TaskType.values()[(int) number(c, Column.DOWNLOAD_TYPE)])
                .setPriority(DownloadPriority.values()[(int) number(c, Column.PRIORITY)])
                .setResumable(number(c, Column.RESUMABLE) != 0)
                .build();
    }

    private static String text(Cursor c, Column column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column.
        return c.getString(c.getColumnIndexOrThrow(column.column));
    }

    private static long number(Cursor c, Column column) {
        return c.getLong(c.getColumnIndexOrThrow(column.column));
    }

    private static String[] args(Object... values) {
        // Android selection args are strings, so each value goes through String.valueOf: args(5,
        // 2) gives {"5", "2"}.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    @Override
    public void update(int taskId, ValueType type, String column, Object value, boolean flag) {
        ContentValues values = new ContentValues();
        // A null value clears the column, STRING values go in as text, and every other value is
        // cast to Number and stored as a long, so a non-Number throws ClassCastException.
        if (value == null) {
            values.putNull(column);
        } else if (type == ValueType.STRING) {
            values.put(column, value.toString());
        } else {
            values.put(column, ((Number) value).longValue());
        }
        getWritableDatabase().update(TaskTable.NAME, values, TaskTable.ID + " = ?", args(taskId));
    }

    /** Up to MAX_SLICES slices of at least MIN_SLICE_SIZE bytes; none for 0 bytes. */
    @Override
    public List<DownloadSlice> createSlices(int taskId, long start, long size) {
        List<DownloadSlice> slices = new ArrayList<>();
        // One slice per whole 256 KiB, clamped to 1..3: 1,000,000 bytes gives min(3, 3) = 3, and
        // 100,000 bytes gives max(1, 0) = 1.
        int count = (int) Math.max(1, Math.min(MAX_SLICES, size / MIN_SLICE_SIZE));
        // The remainder of the division falls to the last slice: 1,000,000 from start 0 gives part
        // 333333 and slices 0-333332, 333333-666665 and 666666-999999.
        long part = size / count;
        // A size of 0 or less still gives count 1, but the size > 0 test skips the loop, so the
        // list is empty.
        for (int i = 0; i < count && size > 0; i++) {
            long from = start + i * part;
            // Each slice starts with its position at its own start, so none is done until position
            // passes end.
            slices.add(new DownloadSlice(i, from, i == count - 1 ? start + size - 1 : from + part - 1, from));
        }
        return slices;
    }

    @Override
    public void saveSlices(int taskId, List<DownloadSlice> slices) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting first makes saving a replace rather than a merge; an exception before
            // setTransactionSuccessful rolls back the delete and the inserts together.
            db.delete(SLICES, "task_id = ?", args(taskId));
            for (DownloadSlice slice : slices) {
                ContentValues values = new ContentValues();
                values.put("task_id", taskId);
                values.put("slice_index", slice.index);
                values.put("slice_start", slice.start);
                values.put("slice_end", slice.end);
                values.put("position", slice.position);
                db.insert(SLICES, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void updateSlice(int taskId, DownloadSlice slice) {
        ContentValues values = new ContentValues();
        values.put("position", slice.position);
        // Only the position moves after saving; when no row matches, as for slices never saved,
        // nothing is written.
        getWritableDatabase().update(SLICES, values, "task_id = ? AND slice_index = ?", args(taskId, slice.index));
    }

    @Override
    public void deleteSlices(int taskId) {
        getWritableDatabase().delete(SLICES, "task_id = ?", args(taskId));
    }

    List<DownloadSlice> loadSlices(int taskId) {
        List<DownloadSlice> slices = new ArrayList<>();
        // Sorted by slice_index, so for slices from createSlices, numbered from 0, the list
        // position equals each slice's index; the list is empty, not null, when none are saved.
        Cursor c = getReadableDatabase().query(SLICES, null, "task_id = ?", args(taskId), null, null, "slice_index");
        try {
            while (c.moveToNext()) {
                slices.add(new DownloadSlice(c.getInt(c.getColumnIndexOrThrow("slice_index")),
                        c.getLong(c.getColumnIndexOrThrow("slice_start")), c.getLong(c.getColumnIndexOrThrow("slice_end")),
                        c.getLong(c.getColumnIndexOrThrow("position"))));
            }
        } finally {
            c.close();
        }
        return slices;
    }
}
