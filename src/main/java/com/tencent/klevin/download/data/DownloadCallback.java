package com.tencent.klevin.download.data;

import com.tencent.klevin.download.slice.DownloadSlice;

import java.util.List;

/**
 * Makes a task's slices and keeps them saved.
 */
public interface DownloadCallback {
    /** Splits size bytes from start into slices; they are not saved yet. */
    List<DownloadSlice> createSlices(int taskId, long start, long size);

    /**
     * Persists slices made by createSlices. updateSlice then saves one slice's progress.
     */
    void saveSlices(int taskId, List<DownloadSlice> slices);

    void updateSlice(int taskId, DownloadSlice slice);

    void deleteSlices(int taskId);
}
