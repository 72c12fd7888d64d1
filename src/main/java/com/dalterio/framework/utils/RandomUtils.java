/*
 * Builds a random 32-character hex string by stripping the four dashes from the 36-character text
 * of a random UUID.
 */
package com.dalterio.framework.utils;

import java.util.UUID;

/**
 * 随机串
 */
public class RandomUtils {

    /** 32 位随机十六进制串 */
    public static String randomString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
