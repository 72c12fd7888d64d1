/*
 * Returns device identifiers and build strings. A missing Android ID or MAC address becomes ""
 * rather than null.
 */
package com.dalterio.open.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备信息
 */
public class DeviceUtils {

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** 取不到时为空串（新系统上通常为 02:00:00:00:00:00） */
    public static String getMacAddress(Context context) {
        // Gets the Wi-Fi service from the application context. A null manager or null connection
        // info both end in "".
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // getMacAddress is called twice on the same WifiInfo: once for the null check and once for
        // the value.
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    public static String getManufacturer() {
        // These are the raw Build fields, returned without a null check.
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
