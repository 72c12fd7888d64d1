/*
 * Sets two static flags from an assets ini file, one per login platform. Each flag is true only
 * when both of that platform's keys hold non-blank values, and it keeps its value until this runs
 * again.
 */
package com.dalterio.msdk.model;

import android.content.Context;
import android.text.TextUtils;

import com.dalterio.framework.utils.DeviceUtils2;

import java.util.Properties;

/**
 * 登录页是否显示 QQ / 微信登录：assets 中 sjoys_umeng.ini 配了该平台的 AppId 与 AppKey 时显示。
 */
public class MUmengConfig {
    public static boolean isShowQQ;
    public static boolean isShowWX;

    public static void initPlatformUmengConfig(Context context) {
        Properties p = DeviceUtils2.loadProperties(context, "sjoys_umeng.ini");
        isShowQQ = p != null && has(p, "QQAppId") && has(p, "QQAppKey");
        isShowWX = p != null && has(p, "WXAppId") && has(p, "WXAppKey");
    }

    private static boolean has(Properties p, String key) {
        // Trimming makes a whitespace-only value count as unset, so "  " gives false.
        return !TextUtils.isEmpty(p.getProperty(key, "").trim());
    }
}
