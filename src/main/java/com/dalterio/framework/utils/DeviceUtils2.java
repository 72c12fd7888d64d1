/*
 * Static, stateless helpers for device state and configuration: whether runtime permissions apply,
 * SIM and connection status, properties files from assets, creating objects by class name, and map
 * and float formatting. isNetworkAvailable and getNetworkType go through activeNetwork, which
 * returns null when the connectivity service or an active connection is missing. Each of them
 * treats null as disconnected. isMobileNetworkEnabled does the same lookup inline.
 */
package com.dalterio.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * 设备、网络、配置文件等工具
 */
public class DeviceUtils2 {

    /** 6.0 及以上且 targetSdk 23 及以上时需要动态申请权限 */
    public static boolean isRuntimePermissionNeeded(Context context) {
        // Both conditions must hold: the device runs 6.0 (API 23) or later, and the app targets
        // API 23 or later; apps with an older target get their permissions at install time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
    }

    /** SIM 卡与移动网络状态 */
    public static boolean hasSimCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts; absent, locked or unknown SIM states give false, and so
        // does a missing telephony service.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** 移动数据网络是否已连接 */
    public static boolean isMobileNetworkEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only when the active connection is connected and of mobile type, so a device on
        // wifi with mobile data switched on still gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** wifi、mobile 或 none */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than wifi, ethernet for example, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** 读取 assets 下的 properties/ini 文件，文件不存在时为空 */
    public static Properties loadProperties(Context context, String fileName) {
        // Errors while opening or parsing the file are printed and swallowed rather than thrown,
        // and the stream is closed in finally either way.
        Properties p = new Properties();
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            p.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return p;
    }

    /** 按类名创建对象，类不存在或无法创建时返回 null */
    public static Object newInstance(String className) {
        try {
            // Needs a public no-argument constructor; catching Throwable also turns linkage errors
            // and exceptions thrown by the constructor into null.
            return Class.forName(className).newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    public static String mapToString(Map<String, String> map) {
        // A null map gives the text "null".
        return String.valueOf(map);
    }

    public static String toJson(Map<String, String> map) {
        // A null map gives "{}" instead of failing.
        return map == null ? "{}" : new JSONObject(map).toString();
    }

    /** 相对基准值的偏移 */
    public static float calibrate(float base, float value) {
        // Example: base 1.5 and value 2.0 give 0.5; a value below the base gives a negative
        // offset.
        return value - base;
    }

    public static String formatFloat(float value) {
        // Locale.US keeps the decimal separator a period whatever the device locale; 0.5 becomes
        // "0.500000".
        return String.format(Locale.US, "%.6f", value);
    }
}
