/*
 * Checks AesCipher's hex round trip, and that input which is not valid cipher hex decrypts to
 * null.
 */
package com.ta.utdid2.security.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {
    @Test
    public void hexRoundTripsAndBadHexGivesNull() {
        String hex = AesCipher.encryptToHex("车主 carman 42");
        assertNotEquals("车主 carman 42", hex);
        assertEquals("车主 carman 42", AesCipher.decryptHex(hex));
        assertNull(AesCipher.decryptHex("zz"));
        // Dropping the first byte (two hex digits) must also give null rather than garbled text.
        assertNull(AesCipher.decryptHex(hex.substring(2)));
    }
}
