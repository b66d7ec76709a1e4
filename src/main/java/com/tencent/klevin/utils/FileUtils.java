package com.tencent.klevin.utils;

import com.tencent.klevin.util.Utils;

import java.io.File;

/**
 * File checks used by the ads.
 */
public class FileUtils {
    /** Whether a file stands at this path; false for a null or empty path. */
    public static boolean exists(String path) {
        // The empty check runs first, because new File(null) throws.
        return !Utils.isNullOrEmpty(path) && new File(path).exists();
    }
}
