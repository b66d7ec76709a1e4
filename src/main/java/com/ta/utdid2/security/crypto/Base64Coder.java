package com.ta.utdid2.security.crypto;

import android.util.Base64;

/**
 * Base64 for the cipher's stored material; flags are android.util.Base64's.
 */
public class Base64Coder {
    public static byte[] decode(byte[] input, int flags) {
        // Malformed input makes android.util.Base64 throw IllegalArgumentException.
        return Base64.decode(input, flags);
    }
}
