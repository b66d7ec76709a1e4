package com.tencent.klevin.download.slice;

/**
 * One byte range of a task, start to end inclusive, and the next byte to fetch.
 */
public class DownloadSlice {
    public final int index;
    public final long start;
    public final long end;
    /**
     * Volatile, so a position written on one thread is seen on others without a lock.
     */
    public volatile long position;

    public DownloadSlice(int index, long start, long end, long position) {
        this.index = index;
        this.start = start;
        this.end = end;
        this.position = position;
    }

    public boolean isDone() {
        // End is inclusive: slice 0-99 is done when position reaches 100.
        return position > end;
    }

    @Override
    public String toString() {
        return "slice" + index + "[" + start + "-" + end + "@" + position + "]";
    }
}
