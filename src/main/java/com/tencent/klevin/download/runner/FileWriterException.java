package com.tencent.klevin.download.runner;

/**
 * A failure to open, write or rename a download's file.
 */
public class FileWriterException extends RuntimeException {
    private final int errorCode;

    public FileWriterException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Becomes the worker's DownloadError code, e.g. -300000 for an open or write failure.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
