/*
 * Computes MD5 over the UTF-8 bytes of a string. digest returns the 16 raw bytes, which AESUtil
 * uses as its key, and getMD5 turns them into 32 upper-case hex characters. A platform without MD5
 * gets an IllegalStateException instead of a checked exception.
 */
package com.iflytek.util.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * Upper-case hex MD5 of the UTF-8 bytes.
     */
    public static String getMD5(String text) {
        return toHex(digest(text));
    }

    static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
