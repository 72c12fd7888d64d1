/*
 * Builds a new MacBean on every call from the same properties file MAppConfig uses, with no
 * caching between calls.
 */
package com.dalterio.msdk.model;

import android.content.Context;

import com.dalterio.framework.utils.DeviceUtils2;

import java.util.Properties;

/**
 * 平台配置（日志开关、退出框开关），读自 assets/rsdk_config.properties
 */
public class MacConfig {

    public static MacBean initConfig(Context context) {
        Properties p = DeviceUtils2.loadProperties(context, MAppConfig.CONFIG_FILE);
        MacBean bean = new MacBean();
        bean.setLoggerSwitch(toInt(p.getProperty("logger_switch")));
        bean.setShowExit(toInt(p.getProperty("show_exit")));
        return bean;
    }

    /**
     * Any value that does not parse gives 0. A missing key makes trim throw on null and is caught,
     * " 12" parses as 12 after trimming, and "1.5" falls back to 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
