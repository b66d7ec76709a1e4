package com.tencent.klevin.download;

/**
 * What the detect request told of the server: not yet known, byte ranges, or one plain stream.
 */
public enum ResumeSupport {
    /**
     * NONE means no detect response has been seen yet, not that ranges are refused.
     */
    NONE, SUPPORT_RESUME, NON_SUPPORT_RESUME
}
