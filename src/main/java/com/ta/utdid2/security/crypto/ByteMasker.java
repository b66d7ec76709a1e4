package com.ta.utdid2.security.crypto;

/**
 * AesCipher passes its key and IV material through unmask. The masking is deliberately not
 * reproduced here: this is no decoder, and unmask hands the bytes back as given, so AesCipher
 * works with its material as it stands.
 */
public class ByteMasker {
    public static byte[] unmask(byte[] data) {
        // Returns the very array it was given, so changing the result also changes the input.
        return data;
    }
}
