/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, and converts between ciphertext
 * bytes and uppercase hex text. The key from getKey and the IV from getIv both pass through
 * ByteMasker.unmask. encryptToHex runs text through encrypt and then bytesToHex, and decryptHex
 * reverses this through hexToBytes and decrypt. Both string helpers catch every exception and
 * return null, so callers must check for null instead of catching.
 */
package com.ta.utdid2.security.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
  /**
   * Each call builds a new Cipher, so calls share no cipher state. CBC decryption needs the IV
   * used at encryption to recover the first block, so this takes it from getIv just as encrypt
   * does.
   */
  public static byte[] decrypt(byte[] key, byte[] data)
    throws Exception
  {
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(getIv()));
    return cipher.doFinal(data);
  }

  /**
   * Returns null for a non-hex pair, a wrong key or bad padding, because every exception is
   * caught. The plaintext is decoded with the default charset, which matches the getBytes call in
   * encryptToHex.
   */
  public static String decryptHex(String hex)
  {
    try
    {
      byte[] plain = decrypt(getKey(), hexToBytes(hex));
      return new String(plain);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * A null text throws NullPointerException inside the try, so it also ends in a null result.
   */
  public static String encryptToHex(String text)
  {
    byte[] encrypted = null;
    try
    {
      encrypted = encrypt(getKey(), text.getBytes());
    }
    catch (Exception e)
    {
      // any failure yields null below
    }
    if (encrypted != null)
      return bytesToHex(encrypted);
    return null;
  }

  /**
   * PKCS5 padding rounds the output up to the next multiple of the 16-byte block: 5 input bytes
   * give 16, and 16 input bytes give 32.
   */
  public static byte[] encrypt(byte[] key, byte[] data)
    throws Exception
  {
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(getIv()));
    return cipher.doFinal(data);
  }

  public static void appendHexByte(StringBuffer buffer, byte value)
  {
    // value >> 4 sign-extends a negative byte, so the & 0xf mask keeps the index in 0..15. For
    // example, (byte)0xA5 is -91, which shifts to -6 and masks to 10, giving the digits 'A' and
    // '5'.
    buffer.append("0123456789ABCDEF".charAt(value >> 4 & 0xf)).append("0123456789ABCDEF".charAt(value & 0xf));
  }

  public static String bytesToHex(byte[] bytes)
  {
    // A null array gives an empty string rather than an exception. The buffer is presized to two
    // characters per byte.
    if (bytes == null)
      return "";
    int i = 0;
    StringBuffer buffer = new StringBuffer(2 * bytes.length);
    while (i < bytes.length)
    {
      appendHexByte(buffer, bytes[i]);
      i += 1;
    }
    return buffer.toString();
  }

  public static byte[] getIv()
  {
    try
    {
      // Every call decodes the same fixed text, so the IV is the same for each encryption and
      // decryption. The 16-byte fallback below matches the AES block size that CBC requires of the
      // IV.
      byte[] encoded = "IUQSvE6r1TfFPdPEjfklLw==".getBytes("UTF-8");
      byte[] decoded = Base64Coder.decode(encoded, Base64.NO_WRAP);
      if (decoded != null)
      {
        return ByteMasker.unmask(decoded);
      }
    }
    catch (Exception e)
    {
      // falls back to a zero IV
    }
    return new byte[16];
  }

  /**
   * Any exception thrown here reaches encryptToHex or decryptHex, where it becomes a null result.
   */
  public static byte[] getKey()
    throws Exception
  {
    // placeholder key material
    byte[] keyBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    return ByteMasker.unmask(keyBytes);
  }

  /**
   * Reads two characters per byte, so a trailing odd character is ignored: "ABC" gives one byte,
   * 0xAB. The pair "FF" parses to 255, and byteValue narrows it to -1. A non-hex pair throws
   * NumberFormatException, and a null string throws NullPointerException.
   */
  public static byte[] hexToBytes(String hex)
  {
    int length = hex.length() / 2;
    byte[] bytes = new byte[length];
    int j = 0;
    while (j < length)
    {
      int k = j * 2;
      bytes[j] = Integer.valueOf(hex.substring(k, k + 2), 16).byteValue();
      j += 1;
    }
    return bytes;
  }
}
