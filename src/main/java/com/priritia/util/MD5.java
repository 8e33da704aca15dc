/*
 * Turns a text into a fixed-length, 32-character lowercase hex MD5 string.
 */
package com.priritia.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a text, e.g. the cache file name of a downloaded PDF.
 */
public class MD5 {

    /**
     * The MD5 of the text's UTF-8 bytes as 32 lowercase hex digits.
     */
    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0-255, and %02x zero-pads it, for example 10
                // becomes 0a, so every byte gives exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MessageDigest must support MD5 on every Java platform, so this path is not expected
            // to run.
            throw new RuntimeException(e);
        }
    }
}
