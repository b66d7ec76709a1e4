/*
 * Holds a failure's numeric code and message, both fixed at construction; toString renders them
 * together for log lines.
 */
package com.tencent.klevin.download;

public class DownloadError {
    public final int code;
    public final String message;

    public DownloadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "DownloadError{code=" + code + ", message='" + message + "'}";
    }
}
