/*
 * Stand-in for the Umeng common SDK (not the real SDK): it only records how the app set it up.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static String appKey;
    public static String channel;
    public static boolean preInitialized;
    public static boolean initialized;
    public static boolean logEnabled;

    public static void preInit(Context context, String key, String channelId) {
        appKey = key;
        channel = channelId;
        preInitialized = true;
    }

    public static void init(Context context, String key, String channelId, int deviceType, String pushSecret) {
        appKey = key;
        channel = channelId;
        initialized = true;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
