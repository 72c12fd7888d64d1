/*
 * Stand-in for the Umeng share SDK's platform keys (not the real SDK): it only records them.
 */
package com.umeng.socialize;

import java.util.HashMap;
import java.util.Map;

public class PlatformConfig {
    public static final Map<String, String> values = new HashMap<>();

    public static void setQQZone(String appId, String appKey) {
        values.put("qq_app_id", appId);
        values.put("qq_app_key", appKey);
    }

    public static void setQQFileProvider(String authority) {
        values.put("qq_file_provider", authority);
    }

    public static void setWeixin(String appId, String appKey) {
        values.put("wx_app_id", appId);
        values.put("wx_app_key", appKey);
    }

    public static void setWXFileProvider(String authority) {
        values.put("wx_file_provider", authority);
    }
}
