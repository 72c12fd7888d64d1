/*
 * Process-wide request-logging flag read and written through static accessors; it starts off
 * because a boolean field defaults to false.
 */
package com.dalterio.framework.request;

/**
 * 网络请求日志开关
 */
public class RequestLogSwitch {

    private static boolean enabled;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
