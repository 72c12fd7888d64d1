/*
 * Holds the password-free token and its source type process-wide in static fields.
 */
package com.dalterio.module.idverify;

/**
 * 校验密码后得到的免密 token 及其来源。
 */
public class ThirdPartySession {
    public static String fToken;
    public static String sourceType;
}
