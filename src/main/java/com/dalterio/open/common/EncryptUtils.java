/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 uppercase hex characters, or "" if hashing
 * fails.
 */
package com.dalterio.open.common;

import java.security.MessageDigest;

/**
 * 摘要工具
 */
public class EncryptUtils {

    /** MD5，大写十六进制 */
    public static String encryptMD5ToString(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps a negative byte positive, so -1 prints as FF, and %02X
                // pads a value of 10 to 0A.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
