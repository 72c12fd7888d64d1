/*
 * Reads the game's settings from an assets properties file once per process into a cached AppBean.
 * On that first read it also points ApiUrls at the configured base URL and copies the app key into
 * SdkConfig.
 */
package com.dalterio.msdk.model;

import android.content.Context;

import com.dalterio.framework.config.ApiUrls;
import com.dalterio.framework.config.SdkConfig;
import com.dalterio.framework.utils.DeviceUtils2;
import com.dalterio.msdk.model.bean.AppBean;

import java.util.Properties;

/**
 * 游戏配置：进程内只读取一次 assets/rsdk_config.properties
 */
public class MAppConfig {

    /**
     * Package-private so that MacConfig reads the same file.
     */
    static final String CONFIG_FILE = "rsdk_config.properties";

    private static AppBean appBean;

    /**
     * Synchronized, so concurrent first calls build a single bean. Later calls return the cached
     * bean without rereading the file or repeating the ApiUrls and SdkConfig side effects, even
     * when passed another Context.
     */
    public static synchronized AppBean initConfig(Context context) {
        if (appBean == null) {
            Properties p = DeviceUtils2.loadProperties(context, CONFIG_FILE);
            AppBean bean = new AppBean();
            bean.setApp_id(p.getProperty("app_id", ""));
            bean.setApp_key(p.getProperty("app_key", ""));
            bean.setCch_id(p.getProperty("cch_id", ""));
            bean.setMd_id(p.getProperty("md_id", ""));
            // The check is case-sensitive: only "1" or "true" turn debug on, so "TRUE", "yes" or a
            // missing key give false.
            bean.setDebug("1".equals(p.getProperty("debug")) || "true".equals(p.getProperty("debug")));
            bean.setPlatform_class(p.getProperty("platform_class", ""));
            bean.setLogin_type(p.getProperty("login_type", ""));
            // When keys are absent, visitor login defaults to "1", these three switches to "0",
            // and the other strings to "".
            bean.setVisitor_login_switch(p.getProperty("visitor_login_switch", "1"));
            bean.setAuto_login(p.getProperty("auto_login", "0"));
            bean.setGyro_switch(p.getProperty("gyro_switch", "0"));
            bean.setSelf_sdk_flow(p.getProperty("self_sdk_flow", "0"));
            ApiUrls.init(p.getProperty("base_url", ""));
            SdkConfig.appKey = bean.getApp_key();
            appBean = bean;
        }
        return appBean;
    }
}
