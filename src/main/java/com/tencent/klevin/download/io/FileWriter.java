package com.tencent.klevin.download.io;

import java.io.File;

/**
 * Writes a task's bytes at their offsets into one file, which is renamed once complete.
 * Failures are thrown as FileWriterException.
 */
public interface FileWriter {
    void open(File file);

    /**
     * count bytes from buffer[0] go at offset. Writes may arrive in any order.
     */
    void write(long offset, byte[] buffer, int count);

    void close();

    boolean renameTo(String path);
}
