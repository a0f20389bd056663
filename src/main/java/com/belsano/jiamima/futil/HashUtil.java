/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters; a null text
 * throws NullPointerException.
 */
package com.belsano.jiamima.futil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    /**
     * MD5，小写十六进制。
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into 0–255, so byte -1 becomes 255 and prints as
                // ff.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this exception is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
