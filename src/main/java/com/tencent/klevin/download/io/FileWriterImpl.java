/*
 * Writes one task's bytes into a file through a RandomAccessFile, seeking to each offset so
 * different ranges can be filled. Every method is synchronized on the writer, so a seek and its
 * write are never split by another caller. Failures to open or write become a FileWriterException
 * with code -300000 and the task id in its message.
 */
package com.tencent.klevin.download.io;

import com.tencent.klevin.download.runner.FileWriterException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileWriterImpl implements FileWriter {
    private final int taskId;
    private File file;
    private RandomAccessFile raf;

    public FileWriterImpl(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public synchronized void open(File file) {
        // Opening the file that is already open does nothing; any other file first closes the
        // current one.
        if (raf != null && file.equals(this.file)) {
            return;
        }
        close();
        try {
            raf = new RandomAccessFile(file, "rw");
            this.file = file;
        } catch (IOException e) {
            throw new FileWriterException(-300000, "open " + file + " TASK_ID=[" + taskId + "]: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void write(long offset, byte[] buffer, int count) {
        try {
            if (raf == null) {
                throw new IOException("not open");
            }
            raf.seek(offset);
            raf.write(buffer, 0, count);
        } catch (IOException e) {
            throw new FileWriterException(-300000, "write " + file + " TASK_ID=[" + taskId + "]: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException ignored) {
            }
            raf = null;
        }
    }

    @Override
    public synchronized boolean renameTo(String path) {
        close();
        File target = new File(path);
        // Fails when nothing was ever opened, or when an existing target cannot be deleted;
        // otherwise the closed file is moved to the path.
        if (file == null || (target.exists() && !target.delete())) {
            return false;
        }
        return file.renameTo(target);
    }
}
