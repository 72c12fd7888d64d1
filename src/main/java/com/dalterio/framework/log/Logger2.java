/*
 * Sends debug lines to the orhanobut Logger under a tag given per call; debug() uses the fixed tag
 * RSDK.
 */
package com.dalterio.framework.log;

import com.orhanobut.logger.Logger;

/**
 * 日志输出；只有 MsdkManager 打开日志开关（添加了日志适配器）后才会打印
 */
public class Logger2 {

    private static final String TAG = "RSDK";

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into "null".
        Logger.t(tag).d(String.valueOf(msg));
    }

    public static void debug(String msg) {
        log(TAG, msg);
    }
}
